package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/** This class describes an LDAP writer
 * 
 *
 */
public class LDAPWriterConfig extends LDAPChannelConfig
{
    private Reference<MessageType> messageTypeReference;
    private String startContext;
    /**
     * This default matches the "MSG" parameter that onCreation declares.
     */
    private String msgVarName = "MSG";
    
    private List<LDAPOperation> ldapOperations = new LinkedList<LDAPOperation>();
    
    public boolean supportsCopy()
    {
        return true;
    }
        
    /**
     * The message type, start context and variable name are shared by reference. Each operation is
     * copied with clone() into a fresh ArrayList. If this list is null, the target keeps its own
     * list.
     */
    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException
    {
        LDAPWriterConfig targetConfig = (LDAPWriterConfig) target;
        
        // copy basis config
        super.copyState(scenario, targetConfig);
        
        targetConfig.messageTypeReference = messageTypeReference;
        targetConfig.startContext = startContext;
        targetConfig.msgVarName = msgVarName;
        
        
        if (ldapOperations != null)
        {
        	int cnt = ldapOperations.size();
        	targetConfig.ldapOperations = new ArrayList<LDAPOperation>(cnt);
        	for(LDAPOperation op : ldapOperations)
        	{
        		LDAPOperation newOp = (LDAPOperation) op.clone();
        		targetConfig.ldapOperations.add(newOp);
        	}
        }
    }
    
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements(scenario, referenceList);
        
        // The reference is added even when it is null; the validator reports a missing message
        // type.
        referenceList.add(messageTypeReference);
    }
        
    /** creates a new LDAP writer instance
     * 
     * @param processSenarioID scenario ID
     * @param ID object ID
     */
    public LDAPWriterConfig(String processSenarioID, long ID)        
    {
        super(processSenarioID, ID);
    }
    
    public void onCreation(ProcessScenario scenario) throws EpiBaseException
    {                                
        //
        // prepare the default service interface
        //
        
        // create the interface
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, null);
        
        // add method parameters
        Reference<ServiceInterface> defaultOperation = getDefaultOperation();
        List<Parameter> parameters = new LinkedList<Parameter>();
        // The parameter name must equal msgVarName, because serveMethod looks the message up under
        // that key.
        Parameter msgPar = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "Output message");
        parameters.add(msgPar);
        interfaceUtil.prepareInterface(defaultOperation, parameters);
    }
    
    /** returns the reference to the message type
     * 
     * @return reference to the message type
     */
    public Reference<MessageType> getMessageTypeReference()
    {
        return messageTypeReference;
    }
    
    /** sets the new reference to the message type
     * 
     * @param messageTypeReference reference to the message type
     * @throws EpiBaseException encapsulates checked exceptions
     */
    public void setMessageTypeReference(Reference<MessageType> messageTypeReference) throws EpiBaseException
    {
        this.messageTypeReference = messageTypeReference;
    }
    
    @Override
    public void addConnectParameters(Hashtable<String, String> env)            
    {
        // With deleteRDN set to true, the JNDI LDAP provider removes the old RDN value from the
        // entry on rename.
        env.put("java.naming.ldap.deleteRDN", "true");
    }
    
    public String getMsgVarName()
    {
        return msgVarName;
    }

    /** returns the starting context for the LDAP operations
     * 
     * @return starting context for the LDAP operations
     */
    public String getStartContext()
    {
        return startContext;
    }
    
    /** sets the starting context for the LDAP operations
     * 
     * @param startContext starting context for the LDAP operations
     */
    public void setStartContext(String startContext)
    {
        this.startContext = startContext;
    }

    /** returns the root LDAP operations
     * 
     * @return root LDAP operations
     */
	public List<LDAPOperation> getRootLDAPOperations()
	{
		// This returns the live list rather than a copy; the editor clears and refills it in
		// place.
		return ldapOperations;
	}

	/** sets the list of LDAP operations
	 * 
	 * @param ldapOperations root LDAP operations
	 */
	public void setRootLDAPOperations(List<LDAPOperation> ldapOperations)
	{
		this.ldapOperations = ldapOperations;
	}
}
