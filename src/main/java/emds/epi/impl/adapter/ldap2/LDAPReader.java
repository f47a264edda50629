/*
 * Outbound LDAP channel that answers serveMethod by running the configured searches and writing
 * each found entry into one XML Message. init caches the configuration: the search list, the
 * object class definitions by name, the message name and the record count limit. On each call
 * serveMethod fills localVars from the arguments, and lookupLDAP creates messageBuilder and runs
 * every top-level search against the start context after variable substitution. search reads the
 * results page by page, and createRecord opens one element per entry, writes its attributes
 * through createRecordContent and runs the child searches below that entry's DN. Attributes that
 * reference other entries are expanded by resolveDN; the connection is closed after every call.
 */
package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * "LDAPReader" reads records from an LDAP directory. A query is sent to the 
 * LDAP server and its result records are combined into one Message and returned as result.<p>
 * handles: method
 * 
 */
public class LDAPReader extends LDAPChannel implements OutboundChannel
{
    private static final Logger logger = LoggerFactory.getLogger(LDAPReader.class);


    /** attribute name of distinguished name */
    public static final String dnAttrName = "dn";


    /**
     * Remember the original configuration of this channel.
     */
    private LDAPReaderConfig ldapConfig;
    
    private QName resultMessageName;
    /**
     * Top-level searches from the configuration; each may hold child searches that run once per
     * found entry.
     */
    private List<LocalSearch> searches;
    /**
     * Object class definitions keyed by class name; search and resolveDN take the attribute list
     * for a class from here.
     */
    private Map<String, LDAPClass> ldapClasses;
    
    /**
     * Only its count limit is used: search copies it into controls of its own for each search.
     */
    private SearchControls searchControls;

    /**
     * Builder for the message of the current call; lookupLDAP replaces it each time, and every
     * method that writes output uses this instance.
     */
    private MessageConstructor messageBuilder;
    /**
     * Values for ${local:NAME} references, cleared and refilled on each call and read when the
     * start context, filters and attribute options are substituted.
     */
    private LocalVars localVars;

    
    /**
     * {@inheritDoc}
     * @see emds.epi.impl.adapter.ldap2.LDAPChannel#getConfig()
     */
    @Override
    public LDAPReaderConfig getConfig()
    {
        return ldapConfig;
    }


    /**
     * @see emds.epi.decl.server.communicationengine.OutboundChannel#serveMethod(
     *      java.util.Map, boolean)
     */
    public Map<String, Object> serveMethod(Map<String, Object> arguments,
        boolean optimizeForMassData)
    throws EpiBaseException
    {
        // Calls are rejected with a TechnicalException while the channel is not running.
        if (!running)
        {
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.ldap_reader_is_currently_not_running"), false);
        }

        try
        {
            // Connects only when no directory context exists; the finally block below closes the
            // connection after each call.
            if (initialDirContext == null)
            {
                connectLDAPSource();
            }

            // set values for the variable ${local:NAME} according to their declarations
            localVars.clear();

            // The declared parameters decide which entries of arguments become local variables;
            // TypeHelper.initExternal is called with the INPUT_FILTER setting.
            Collection<Parameter> parameterDecls = ldapConfig.getParameters();
            TypeHelper.initExternal(parameterDecls, TypeHelper.INPUT_FILTER,
                localVars, arguments);

            Map<String, Object> result = new HashMap<String, Object>();
    
            Message msg = lookupLDAP(optimizeForMassData);
            // The caller finds the built message under the key "MSG".
            result.put("MSG", msg);
            return result;
        }
        catch (NamingException ne)
        {
            // A naming failure is logged, reported through exceptionOccured and rethrown wrapped
            // in a TechnicalException.
            logger.error("Failed to serve method.", ne);
            exceptionOccured(ne);
            throw new TechnicalException(ne, false);
        }
        catch (EpiBaseException ebe)
        {
            // Framework exceptions are logged and reported the same way, but rethrown unchanged.
            logger.error("Failed to serve method.", ebe);
            exceptionOccured(ebe);
            throw ebe;
        }
        finally
        {
            // Runs after success and after failure.
            closeConnection();
        }
    }


    /**
     * {@inheritDoc}
     * @see emds.epi.decl.server.communicationengine.OutboundChannel#getState()
     */
    public AdapterState getState()
    {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();

        // State 1 means running and 0 stopped; the start time and last error are reported only
        // while running.
        adapterState.setAdapterState(running ? 1 : 0);
        if (running)
        {
            details.addAdapterDetail("Info", "Starttime", startedAt);
            if (lastError != null)
            {
                adapterState.setLastError(lastError);
            }

        }

        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }


    /**
     * Initialize this LDAP reader from the persistently stored
     * configuration.
     * @param channel describing the new configuration of this LDAP reader.
     */
    public void init(Channel channel) throws EpiBaseException
    {
        // A fresh LocalVars object on each init, so no variables carry over from an earlier
        // configuration.
        localVars = new LocalVars();

        ldapConfig = (LDAPReaderConfig)channel;

        searches = ldapConfig.getSearches();
        ldapClasses = new HashMap<String, LDAPClass>();
        for (LDAPClass objectClass : ldapConfig.getObjectClasses())
        {
            // If two definitions share a class name, the later one replaces the earlier.
            ldapClasses.put(objectClass.getClassName(), objectClass);
        }
        resultMessageName = ldapConfig.getMessageName();
            
        searchControls = new SearchControls();
        int countLimit = ldapConfig.getMaxLDAPRecordCount();
        // Zero or a negative value leaves the SearchControls default of 0, which JNDI treats as no
        // limit.
        if (countLimit > 0)
        {
            searchControls.setCountLimit(countLimit);
        }
    }
    
    
    /**
     * Turns a name as returned by a search into an escaped name component: double quotes are
     * dropped, and inside a quoted section the characters # & + , / ; < > get a backslash in
     * front. For example cn="a,b",o=x becomes cn=a\,b,o=x. A backslash inside quotes is kept
     * together with the character after it, so \" does not end the quoted section. Outside quotes
     * every character, backslashes included, is copied unchanged.
     */
    static String toJNDINameComponent(String name)
    {
        int len = name.length();
        boolean inQuote = false;
        boolean inEscape = false;
        StringBuilder builder = new StringBuilder(len + 10);
        
        for (int index = 0; index < len; index++)
        {
            char ch = name.charAt(index);
            if (inQuote)
            {
                switch (ch)
                {
                case '"':
                    if (!inEscape)
                    {
                        // A closing quote is not copied, and the quoted section ends.
                        inQuote = false;
                        continue;
                    }
                    break;
                case '#':
                case '&':
                case '+':
                case ',':
                case '/':
                case ';':
                case '<':
                case '>':
                    // The backslash is added in the shared step below, which then resets inEscape.
                    inEscape = true;
                    break;
                case '\\':
                    if (!inEscape)
                    {
                        // The backslash itself is skipped here; the shared step re-emits it before
                        // the next character.
                        inEscape = true;
                        continue;
                    }
                    break;
                default:
                    break;
                }
            }
            else
            {
                if (ch == '"')
                {
                    // start of a quoted section
                    inQuote = true;
                    continue;
                }
            }
            
            if (inEscape)
            {
                builder.append('\\');
            }
            builder.append(ch);
            inEscape = false;
        }

        return builder.toString();
    }
    
    
    /**
     * Removes the escaping backslash only before '/', '&' and '\', and keeps it before any other
     * character. For example a\,b\/c becomes a\,b/c. A single backslash at the very end is
     * dropped, because no character follows it.
     */
    static String unescapeJNDIName(String jndiName)
    {
        int len = jndiName.length();
        boolean inEscape = false;
        StringBuilder builder = new StringBuilder(len + 10);
        
        for (int index = 0; index < len; index++)
        {
            char ch = jndiName.charAt(index);
            if (ch == '\\' && !inEscape)
            {
                inEscape = true;
            }
            else
            {
                if (inEscape)
                {
                    if (ch != '/' && ch != '&' && ch != '\\')
                    {
                        builder.append('\\');
                    }
                    inEscape = false;
                }
                builder.append(ch);
            }
        }

        return builder.toString();
    }


    /**
     * @param objectClassName
     * @return new {@link QName}
     */
    private static QName makeQName(String objectClassName)
    {
        // Element names carry no namespace; the class or attribute name is passed through
        // XMLHelper.makeXML11Name first.
        return new QName(null, XMLHelper.makeXML11Name(objectClassName));
    }

    
    private void createRecord(String contextName, SearchResult currentRecord,
        LocalSearch searchDescription, ArrayList<String> attrNames, 
        Map<String, AttributeDefinition> attrDefs) throws EpiBaseException, NamingException
    {
        String recordName = currentRecord.getName();
        // The server's name is converted first, so the DN built below is in the escaped form used
        // for child searches.
        String currentDN = toJNDINameComponent(recordName);

        // Relative names are completed with the search context. For example cn=x found under
        // ou=p,o=org gives cn=x,ou=p,o=org, and an empty name, which is the context entry itself,
        // gives ou=p,o=org.
        if (currentRecord.isRelative() && contextName.length() > 0)
        {
            if (currentDN.length() == 0)
            {
                currentDN = contextName;
            }
            else
            {
                currentDN = currentDN + ',' + contextName;
            }
        }

        // A dn value is written only when the class definition lists an attribute named "dn".
        boolean needsDn = attrDefs.containsKey(dnAttrName);
        String className = searchDescription.getObjectClass();

        Attributes rattrs = currentRecord.getAttributes();

        QName elementName = makeQName(className);
        // One element named after the search's object class wraps the entry's attributes and the
        // output of its child searches; the finally block closes it so the builder's nesting stays
        // balanced even when an exception is thrown.
        messageBuilder.createElement(elementName, null);
        try
        {

            String refAttrName = searchDescription.getReferencingAttribute();
            String referencedClassName = searchDescription.getReferencedClass();

            createRecordContent(needsDn ? currentDN : null, rattrs, attrNames,
                refAttrName, referencedClassName);

            List<LocalSearch> childSearches = searchDescription.getChildSearches();
            for (LocalSearch childSearch : childSearches)
            {
                // Child searches use this entry's DN as their context, so their records are nested
                // inside the current element.
                search(currentDN, childSearch);
            }

        }
        finally
        {
            messageBuilder.closeElement();
        }
    }


    private void createRecordContent(String recordDn, Attributes rattrs,
        ArrayList<String> attrNames, String refAttrName, String referencedClassName)
    throws EpiBaseException, NamingException
    {
        // stored xml elements with values of attrib. (the server's attribute IDs may differ in case)
        Map<String, List<Object>> attrValues = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
        NamingEnumeration<? extends Attribute> renum = rattrs.getAll();
        boolean needsDn = recordDn != null;
        boolean dnFound = false;
        
        while (renum.hasMore())
        {
            Attribute attr = renum.next();
            String attrName = attr.getID();
            // Attribute IDs with options, such as cn;lang-de, are stored under the base name cn;
            // if two IDs share a base name, the later one replaces the earlier. A ';' at position
            // 0 is kept.
            int sidx = attrName.indexOf(';');
            if (sidx > 0)
            {
                attrName = attrName.substring(0, sidx);
            }
            NamingEnumeration<?> values = attr.getAll();
            List<Object> vals = new LinkedList<Object>();
            while (values.hasMore())
            {
                Object value = values.next();
                vals.add(value);
            }
            attrValues.put(attrName, vals);
            
            // When the server itself returned a dn attribute, it is used as is and no dn value is
            // built from the record name.
            if (needsDn && dnAttrName.equals(attrName))
            {
                dnFound = true;
            }
        }
        renum.close();

        // if needed, provide dn attribute
        if (needsDn && ! dnFound)
        {
            QName qname = makeQName(dnAttrName);
            // The synthetic dn is written before all other attributes, with the escaping of '/',
            // '&' and '\' removed.
            String dnValue = unescapeJNDIName(recordDn);
            messageBuilder.addSimpleElement(qname, dnValue);
        }
        
        // create xml elements for the returning attrib.
        for (String attrName : attrNames)
        {
            List<Object> vals = attrValues.get(attrName);
            if (vals != null)
            {
                for (Object contentValue : vals)
                {
                    // Each value becomes its own element, so a multi-valued attribute gives
                    // repeated elements with the same name.
                    QName qname = makeQName(attrName);
                    // if refAttrName != null then contentValue is of type string
                    // and contains a distinguish name.
                    if (attrName.equals(refAttrName))
                    {
                        // Values of the referencing attribute are cast to String and used as DNs
                        // of the entries to expand.
                        resolveDN(qname, (String)contentValue, referencedClassName);
                    }
                    else
                    {
                        messageBuilder.addSimpleElement(qname,
                                checkAndConvertData(attrName, contentValue));
                    }
                }
            }
        }
    }

    
    /**
     * @param attrName
     * @param contentValue to be check for binary data
     * @return given {@link Object} or after decoding the binary data
     */
    private Object checkAndConvertData(String attrName, Object contentValue)
    {
        Object data = contentValue;
        if (contentValue instanceof byte [])
        {
            // The names are compared case-sensitively against the configured attribute name.
            if (attrName.equals("objectGUID"))
            {
                data = BinaryContentConverter.decodeGUID((byte[])contentValue);
            }
            else if (attrName.equals("objectSid"))
            {
                data = BinaryContentConverter.decodeSID((byte[])contentValue);
            }
            else
            {
                // Any other binary attribute is wrapped in Base64Binary, and a warning is logged.
                data = new Base64Binary((byte[])data);
                logger.warn("Unknown binary attribute found!");
            }
        }
        return data;
    }

    
    /**
     * @param referencingAttrName as {@link QName} 
     * @param dn
     * @param referencedClassName
     */
    private void resolveDN(QName referencingAttrName, String dn, String referencedClassName)
    throws EpiBaseException, NamingException
    {
        // The attributes to fetch come from the referenced class's definition, in its order.
        LDAPClass referencedClass = ldapClasses.get(referencedClassName);

        ArrayList<String> attrList = new ArrayList<String>(40);
        Map<String, AttributeDefinition> attrDefs = new HashMap<String, AttributeDefinition>(71);
        for (AttributeDefinition attr : referencedClass.getAttributes())
        {
            String name = attr.getAttrName();
            attrList.add(name);
            attrDefs.put(name, attr);
        }

        String [] attrNames = new String[attrList.size()];
        attrList.toArray(attrNames);
        boolean needsDn = attrDefs.containsKey(dnAttrName);

        // Produces an element named after the referencing attribute with a dn XML attribute, which
        // contains an element named after the referenced class; the two closeElement calls in
        // finally match these two createElement calls.
        messageBuilder.createElement(referencingAttrName, null);
        messageBuilder.setAttribute(dnAttrName, dn);
        initialDirContext.setRequestControls(null); // not the paged control (and cookie) of the search that found the entry
        // Fetches only the attributes that the referenced class lists.
        Attributes rattrs = initialDirContext.getAttributes(dn, attrNames); 

        QName elementName = makeQName(referencedClassName);
        messageBuilder.createElement(elementName, null);
        try
        {

            // Passing null for the referencing attribute stops further expansion, so references
            // are followed only one level deep.
            createRecordContent(needsDn ? dn : null, rattrs, attrList, null, null);
        }
        finally
        {
            messageBuilder.closeElement();
            messageBuilder.closeElement();
        }
    }


    /**
     * Searching recursively in LDAP objects.
     * @param contextName
     * @param searchDescription to be run for the given contextName
     * @throws EpiBaseException
     * @throws NamingException
     */
    private void search(String contextName, LocalSearch searchDescription)
    throws EpiBaseException, NamingException
    {
        // controls of this search's own: child searches run between its pages
        SearchControls searchControls = new SearchControls();
        // Scope, alias dereferencing and the count limit are set per search description, while the
        // count limit itself comes from the configuration.
        searchControls.setCountLimit(this.searchControls.getCountLimit());
        int searchScope = searchDescription.getScope();
        searchControls.setSearchScope(searchScope);
        searchControls.setDerefLinkFlag(searchDescription.derefAliases());
        // the policy that JNDI's LDAP provider sends: the one of its environment, not of the controls
        initialDirContext.addToEnvironment("java.naming.ldap.derefAliases", searchDescription.derefAliases() ? "always" : "never");

        // attrNameList holds the names used for output, and attributesList holds the attribute
        // descriptions sent to the server after option substitution.
        ArrayList<String> attrNameList = new ArrayList<String>(40);
        ArrayList<String> attributesList = new ArrayList<String>(40);
        Map<String, AttributeDefinition> attrDefs = new HashMap<String, AttributeDefinition>(71);
        
        String objectClassName = searchDescription.getObjectClass();
        LDAPClass objectClass = ldapClasses.get(objectClassName);

        for (AttributeDefinition attr : objectClass.getAttributes())
        {
            String name = attr.getAttrName();
            attrNameList.add(name);
            attrDefs.put(name, attr);
            
            String attrStr = attr.getAttribute();
            attributesList.add(replaceVarRefs(attrStr));
        }

        String [] attributes = new String[attributesList.size()];
        attributesList.toArray(attributes);
        searchControls.setReturningAttributes(attributes);

        // The filter is built from the search description against the current local variables.
        String queryFilter = searchDescription.getEffectiveQuery(localVars);

        int pageSize = searchDescription.getPageSize();
        NamingEnumeration<SearchResult> searchAnswer = null;
        try
        {
            execLogger.fine("search " + contextName + " where " + queryFilter 
                         + " for: " + Arrays.toString(attributes));
            if (pageSize > 0)
            {
                // With paging, the control is marked critical, so a server that cannot honour it
                // must fail the search rather than ignore it.
                Control control = new PagedResultsControl(pageSize, true);
                initialDirContext.setRequestControls(new Control[] {control});
            }
            else
            {
                // An empty control array clears any control left from an earlier request, such as
                // the paged control of a parent search.
                initialDirContext.setRequestControls(new Control[0]);
            }
            
            searchAnswer = initialDirContext.search(contextName, queryFilter, searchControls);

            boolean hasMore = searchAnswer.hasMore();
            while (hasMore)
            {
                SearchResult currentRecord = searchAnswer.next();
            	
                // createRecord may run child searches and resolveDN, which change the context's
                // request controls and environment before the next page is requested.
                createRecord(contextName, currentRecord, searchDescription, attrNameList, attrDefs);
                
                hasMore = searchAnswer.hasMore();
                
                // at the end of the current page, request the next page if there is one
                if (!hasMore && pageSize > 0)
                {
                    // After the last entry of a page, the cookie from the response controls tells
                    // whether more pages follow.
                    byte [] cookie = parseControls(initialDirContext.getResponseControls());
                    if (cookie == null || cookie.length == 0)
                    {
                        // A missing or empty cookie marks the last page; hasMore is already false,
                        // so the loop ends.
                        continue;
                    }
                    
                    // The next page repeats the same context, filter and controls, plus the
                    // server's cookie.
                    Control pagedResultsControl = new PagedResultsControl(pageSize, cookie, true);
                    initialDirContext.setRequestControls(new Control[] {pagedResultsControl});
                    execLogger.info(">next page of ldap query");
                    // Child searches may have changed the dereferencing policy in the shared
                    // environment, so it is set again before the next page.
                    initialDirContext.addToEnvironment("java.naming.ldap.derefAliases", searchDescription.derefAliases() ? "always" : "never");

                    searchAnswer = initialDirContext.search(contextName, queryFilter, searchControls);
                    hasMore = searchAnswer.hasMore();
                }
            }
        }
        catch (SizeLimitExceededException slee)
        {
            // the maximum record count is reached: the records read so far are the result
            if (searchControls.getCountLimit() == 0)
            {
                throw slee;
            }
        }
        catch (IOException ioe)
        {
            // PagedResultsControl construction can throw IOException; it is wrapped like other
            // technical failures.
            throw new TechnicalException(ioe, false);
        }
        finally
        {
            if (searchAnswer != null)
            {
                searchAnswer.close();
            }
        }
    }


    /**
     * Replaces variable references in the options part (after ';') of an attribute description.
     * @param attrStr
     * @throws TechnicalException
     */
    private String replaceVarRefs(String attrStr) throws TechnicalException
    {
        // Descriptions without options, or with ';' at position 0, are returned unchanged;
        // otherwise only the text after the first ';' passes through
        // VariableHelper.replaceParameters.
        int sidx = attrStr.indexOf(';');
        if (sidx <= 0)
        {
            return attrStr;
        }
        String name = attrStr.substring(0, sidx);
        String patternString = attrStr.substring(sidx+1);
        String options = VariableHelper.replaceParameters(patternString , localVars);
        return name + ';' + options;
    }


    // get cookie for the next page
    private static byte[] parseControls(Control[] controls) throws NamingException
    {
        // Returns the cookie of the last PagedResultsResponseControl in the array, or null when
        // the array is null or holds no such control.
        byte[] cookie = null;

        if (controls != null)
        {
            for (int i = 0; i < controls.length; i++)
            {
                if (controls[i] instanceof PagedResultsResponseControl)
                {
                    PagedResultsResponseControl prrc =
                        (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }

        return cookie;
    }

    
    /**
     * @param optimizeForMassData
     * @return recieved {@link Message}
     * @throws EpiBaseException
     * @throws NamingException 
     */
    private Message lookupLDAP(boolean optimizeForMassData) throws EpiBaseException, NamingException
    {
        Map<String, String> messageprops = new HashMap<String, String>();
        // The message records this channel's name as its originator.
        messageprops.put("ORIGINATOR",channelName.toString());
        
        MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance(
            "MessageStore", MessageStore.class);
        // A new builder for the configured message name on every call, which also decides whether
        // mass-data optimisation is used.
        messageBuilder = (MessageConstructor) msgStore.getMessageBuilder(resultMessageName, 
            messageprops, MessageConstructor.class, optimizeForMassData);

        // build namespace Map if needed
        String namespace = resultMessageName.getNamespaceURI();
        // A namespace context is set only when the message name has a namespace.
        if (! namespace.equals(""))
        {
            BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
            messageBuilder.setNamespaceContext(namespaces);
        }

        String startContext = ldapConfig.getStartContext();

        // ${local:NAME} references in the configured start context are replaced before any search
        // runs.
        String effectiveContext = VariableHelper.replaceParameters(startContext, localVars);

        // Top-level searches run in configuration order, and all of them write into the same
        // message.
        for (LocalSearch search : searches)
        {
            search(effectiveContext, search);
        }
        return messageBuilder.getMessage();
    }
    
    /**
     * Closes the connection and re-initializes this reader from the given configuration.
     */
    public void reConfigure(Channel channel) throws EpiBaseException
    {
        // The connection is closed before the new configuration is loaded, so later calls work
        // only with the new settings.
        closeConnection();
        init(channel);
    }
}
