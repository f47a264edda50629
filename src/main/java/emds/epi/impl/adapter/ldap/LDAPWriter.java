/*
 * Writes the content of an incoming structured message into an LDAP directory. serveMethod takes
 * the message named by the configured variable, matches the root element's children against the
 * configured root operations by class name, and hands each match to modifyLDAP, starting under the
 * configured start context. modifyLDAP decides the operation for each node, applies it through an
 * LDAPProcessor and then recurses into the child operations, using the entry just processed as the
 * new parent context. The connection is opened on demand and closed, together with the message
 * content, at the end of every call. init must have supplied the configuration first.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.SimpleTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.namespace.QName;

/** this class implements an LDAP writer
 * 
 *
 */
public class LDAPWriter extends LDAPChannel implements OutboundChannel
{
    private LDAPWriterConfig ldapConfig;
    
    @Override
    public LDAPWriterConfig getConfig()
    {
        return ldapConfig;
    }
    
    /**
     * The configured type wins unless it is replicate; only then does the node's own op string
     * decide. For example, configured replicate with op="delete" yields delete, and a missing
     * attribute falls back to the "replicate" default. A string naming no constant makes valueOf
     * throw IllegalArgumentException, which serveMethod wraps into a TechnicalException.
     */
    private OperationType getOperationType(String strOp, LDAPOperation ldapOperation)
    {
    	OperationType operationType = ldapOperation.getOperationType();
    	
    	if (operationType != OperationType.replicate)
    		return operationType;
    	
    	return OperationType.valueOf(strOp);
    			
    }

    private void modifyLDAP(LdapName contextName, LDAPOperation ldapOperation, StructuredContent valueNode) throws Exception
    {
    	String strOperation = (String) valueNode.getAttrValue(new QName("op"), SimpleTypes.STRING, "replicate");
    	OperationType operationType = getOperationType(strOperation, ldapOperation);
    	
        // Children are listed only in replicate mode, the one branch that needs them to choose
        // between modify and create.
        Set<Rdn> childNames = new HashSet<Rdn>();
        
        // read all direct child node names
        if (operationType == OperationType.replicate)
        {
            NamingEnumeration<NameClassPair> content = initialDirContext.list(contextName);
            while (content.hasMore())
            {
                NameClassPair pair = content.next();
                String name = pair.getName();
                Rdn childRdn = new Rdn(name);
                childNames.add(childRdn);
            }            
        }
        
        
        LDAPProcessor ldapProcessor = new LDAPProcessor(ldapOperation, valueNode, initialDirContext, contextName);
        ldapProcessor.prepare();
        
        // create
        if (operationType == OperationType.add)
        {
        	ldapProcessor.createNode();
        }
        // rename
        else if (operationType == OperationType.rename)
        {
        	// A false result from renameNode becomes a TechnicalException that aborts processing
        	// of the whole message.
        	if (!ldapProcessor.renameNode())
        		throw new TechnicalException(LocalizedStringRepository.get("exception.rename_operation_requires_new_name"), false);
        }
        // delete      
        else if (operationType == OperationType.delete)
        {
        	ldapProcessor.deleteNode();
        }
        // modify
        else if (operationType == OperationType.modify)
        {
        	ldapProcessor.modifyNode();
        }
        // replicate
        else
        {
        	// This node's RDN is compared with the existing children listed above: a match updates
        	// the entry, otherwise a new entry is created.
        	Rdn myRdn = ldapProcessor.getRdn();
        	if (childNames.contains(myRdn))
            {
            	ldapProcessor.modifyNode();
            }
            else
            {
            	ldapProcessor.createNode();
            }
        }
        
        // process my child nodes
        
        for(LDAPClass childClass : ldapOperation.getChildNodes())
        {
            // The cast requires every child definition to be an LDAPOperation; each node child
            // whose element name equals the child class name is processed under the current entry.
            LDAPOperation ldapOp = (LDAPOperation)childClass;
            String childClassName = childClass.getClassName();
            NodeIterator childIt = 
                valueNode.selectChildren(new QName(childClassName));
            
            while (childIt.hasNext())
            {
                StructuredNode childNode = childIt.next();
                // The DN is read from the processor after the operation ran, and it serves as the
                // parent context for the children.
                LdapName ldapName = ldapProcessor.getLdapName();
                modifyLDAP(ldapName, ldapOp, childNode);
            }            
        }        
    }
    
    public Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException
    {
        if (!running)
		    throw new TechnicalException(LocalizedStringRepository.get("exception.ldap_reader_is_currently_not_running"), false);
        
        String startContext = ldapConfig.getStartContext();
        List<LDAPOperation> ldapClasses = ldapConfig.getRootLDAPOperations();
                
        StructuredValue structuredValue = null;
        
        try
        {            
            // An invalid start context throws InvalidNameException, a NamingException, so it ends
            // in the "modify error" branch.
            LdapName startLDAPName = new LdapName(startContext);

            // Connects only when no directory context is open.
            if (initialDirContext == null)
                connectLDAPSource();
            
            String msgVarName = ldapConfig.getMsgVarName();
                        
            // Nothing is ever put into result, so callers receive an empty map.
            Map<String, Object> result = new HashMap<String, Object>();
            Message message = (Message) arguments.get(msgVarName);                

            // A message missing under msgVarName leads to a NullPointerException here, which the
            // generic catch reports as "failed to update LDAP".
            structuredValue = (StructuredValue) message.getContent(StructuredValue.class);
            StructuredContent parentNode = structuredValue.getRoot();
        
            // Only direct children of the root element are matched against root operations; deeper
            // levels are reached through the recursion in modifyLDAP.
            for(LDAPOperation ldapClass : ldapClasses)
            {
                String childClassName = ldapClass.getClassName();
                NodeIterator childIt = 
                    parentNode.selectChildren(new QName(childClassName));
                
                while (childIt.hasNext())
                {
                    StructuredNode childNode = childIt.next();
                    modifyLDAP(startLDAPName, ldapClass, childNode);
                }            
            }
            
            return result;
        }
        catch (NamingException e)
        {
            String msg = "modify error: " + e.getLocalizedMessage();
            // Both catch branches pass the cause to exceptionOccured before wrapping it into a
            // TechnicalException.
            exceptionOccured(e);
            throw new TechnicalException(msg, e, false);
        }
        catch (Exception e)
        {
            LogHelper.logError("LDAP-Writer: ", e);
            exceptionOccured(e);
            throw new TechnicalException("failed to update LDAP", e, false);            
        } 
        finally
        {
            // Runs on success and failure alike, so every call releases the message content and
            // drops the connection.
            ResourceHelper.close(structuredValue);
            closeConnection();
        }
    }
    
    @Override
    public boolean supportsGlobalTransaction()
    {
        return false;
    }
    
    public AdapterState getState()
    {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        
        // 1 = running, 0 = stopped
        adapterState.setAdapterState(running ? 1 : 0);        
        
        // Start time and last error are reported only while running; a stopped adapter returns
        // state 0 with empty details.
        if (running)
        {
            details.addAdapterDetail("Info", "Starttime", startedAt);
            
            if (lastError != null)
                adapterState.setLastError(lastError);            
        }
        
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }   
    
    public void init(Channel channel) throws EpiBaseException
    {
        // The cast requires an LDAPWriterConfig, and serveMethod reads this configuration on every
        // call.
        this.ldapConfig = (LDAPWriterConfig)channel;
    }
    
    public void reConfigure(Channel channel) throws EpiBaseException
    {
        // The open connection is closed before the new configuration replaces the old one.
        closeConnection();
        init(channel);
    }
}
