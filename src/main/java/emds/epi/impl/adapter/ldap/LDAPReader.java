/*
 * Serves a request by running a tree of LDAP searches and returning the records they find as one
 * message under the key "MSG". init copies the searches, the message name and the count limit from
 * the configuration. serveMethod checks the running flag, connects when needed and loads the
 * call's arguments into localVars. lookupLDAP then opens a message builder and runs each top-level
 * search from the start context. search and createRecord call each other: each record found
 * becomes an element, and its DN becomes the base of its child searches, so nested elements mirror
 * the directory. The searchControls and messageBuilder fields are shared by all of these steps.
 */
package emds.epi.impl.adapter.ldap;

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
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.TypeHelper;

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
import javax.xml.namespace.QName;

public class LDAPReader extends LDAPChannel implements OutboundChannel {
	/**
	 * local configuration
	 */
	private LDAPReaderConfig ldapConfig;
	
	private QName resultMessageName;

	private List<LocalSearch> searches;

	private SearchControls searchControls;

	private MessageConstructor messageBuilder;

	private LocalVars localVars;

	@Override
	public LDAPReaderConfig getConfig() {
		return ldapConfig;
	}
		
	/**
	 * Throws a TechnicalException at once when the reader is not running. Any NamingException is
	 * logged, recorded through exceptionOccured and rethrown as a TechnicalException. The finally
	 * block closes the connection after every call, whether it succeeds or fails.
	 */
	public Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException {
		if (!this.running) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.ldap_reader_is_currently_not_running"), false);
		}
		try {
			if (this.initialDirContext == null) {
				this.connectLDAPSource();
			}
			// Clearing first keeps values from an earlier call out of this call's query filters,
			// which getEffectiveQuery resolves against localVars.
			this.localVars.clear();
			Collection<Parameter> parameterDecls = ldapConfig.getParameters();
			// Fills localVars from the arguments according to the configured parameter
			// declarations.
			TypeHelper.initExternal(parameterDecls, TypeHelper.INPUT_FILTER, localVars, arguments);
			Map<String, Object> result = new HashMap<String, Object>();
			Message msg = lookupLDAP(optimizeForMassData);
			result.put("MSG", msg);
			return result;
		} catch (NamingException ne) {
			LogHelper.logError("LDAP-Channel: ", ne);
			exceptionOccured(ne);
			throw new TechnicalException(ne.getLocalizedMessage(), false);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Reports state 1 while running and 0 otherwise; the start time and the last error are added
	 * only while running.
	 */
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		adapterState.setAdapterState(this.running ? 1 : 0);
		if (this.running) {
			details.addAdapterDetail("Info", "Starttime", startedAt);
			if (this.lastError != null) {
				adapterState.setLastError(this.lastError);
			}
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}
	
	/**
	 * Must run before serveMethod, because it creates localVars and the shared SearchControls. A
	 * limit of zero or less leaves the controls' default count limit, which JNDI treats as no
	 * limit.
	 */
	public void init(Channel channel) throws EpiBaseException {
		localVars = new LocalVars();
		this.ldapConfig = (LDAPReaderConfig) channel;

		searches = this.ldapConfig.getSearches();
		resultMessageName = ldapConfig.getMessageName();
		searchControls = new SearchControls();
		int countLimit = ldapConfig.getMaxLDAPRecordCount();
		if (countLimit > 0) {
			searchControls.setCountLimit(countLimit);
		}
	}
	
	/**
	 * A relative name is joined to the search base; for example, "cn=a" under "ou=x,dc=y" becomes
	 * "cn=a,ou=x,dc=y". With an empty base the name is kept as it is. The element is closed in
	 * finally, so the nesting stays balanced even when a cast or a child search fails.
	 */
	private void createRecord(String contextName, SearchResult currentRecord, LocalSearch searchDescription, String[] attrs, Map<String, SimpleType> attrTypes) throws EpiBaseException, NamingException {
		String currentDN = currentRecord.getName();
        if (currentRecord.isRelative() && contextName.length()>0){
            currentDN = currentDN+','+contextName;
        }
		String className = searchDescription.getClassName();
		QName elementName = new QName(className);
		messageBuilder.createElement(elementName, null);
		try {
			// The keys are case-insensitive, so a configured attribute name finds the server's ID
			// whatever its case.
			Map<String, List<Object>> attrValues = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
			Attributes rattrs = currentRecord.getAttributes();
			NamingEnumeration<? extends Attribute> renum = rattrs.getAll();
			while (renum.hasMore()) {
				Attribute attr = renum.next();
				String attrName = attr.getID();
				SimpleType attrType = attrTypes.get(attrName);
				NamingEnumeration<?> values = attr.getAll();
				List<Object> vals = new LinkedList<Object>();
				while (values.hasMore()) {
					Object value = values.next();
					// Each raw value is converted with the type configured for that attribute.
					Object contentValue = attrType.cast(value);
					vals.add(contentValue);
				}
				attrValues.put(attrName, vals);
			}
			renum.close();
			// Output follows the configured attribute order, not the server's. Attributes the
			// record lacks are skipped, and a multi-valued attribute yields one element per value.
			for (String attrName: attrs) {
				List<Object> vals = attrValues.get(attrName);
				if (vals != null) {
					for (Object contentValue: vals) {
						QName qname = new QName(attrName);
						messageBuilder.addSimpleElement(qname, contentValue);
					}
				}
			}
			// Child searches use this record's DN as their base, and they run while its element is
			// still open, so their elements nest inside it.
			for (LDAPClass child: searchDescription.getChildNodes()) {
				search(currentDN, (LocalSearch) child);
			}
		} finally {
			messageBuilder.closeElement();
		}
	}
		
	/**
	 * Scope and alias dereferencing are written into the shared controls by every search,
	 * including each child search, before it issues its own query.
	 */
	private void search(String contextName, LocalSearch searchDescription) throws EpiBaseException, NamingException {
		int searchScope = searchDescription.getScope();
		searchControls.setSearchScope(searchScope);
		searchControls.setDerefLinkFlag(searchDescription.derefAliases());
		// the policy that JNDI's LDAP provider sends: the one of its environment, not of the controls
		initialDirContext.addToEnvironment("java.naming.ldap.derefAliases", searchDescription.derefAliases() ? "always" : "never");
		// 40 is only the initial capacity.
		ArrayList<String> attrList = new ArrayList<String>(40);
		// the server's attribute IDs may differ in case
		Map<String, SimpleType> attrTypes = new TreeMap<String, SimpleType>(String.CASE_INSENSITIVE_ORDER);
		for (AttributeDefinition attr: searchDescription.getAttributes()) {
			String name = attr.getAttrName();
			attrList.add(name);
			SimpleType type = attr.getAttrType();
			attrTypes.put(name, type);
		}
		String[] attrs = new String[attrList.size()];
		attrList.toArray(attrs);
		searchControls.setReturningAttributes(attrs);
		// The filter is built from localVars, which hold this call's arguments.
		String queryFilter = searchDescription.getEffectiveQuery(localVars);
		NamingEnumeration<SearchResult> searchAnswer = null;
		try {
			execLogger.fine("search " + contextName+" where "+queryFilter+" for: "+Arrays.toString(attrs));
			searchAnswer = this.initialDirContext.search(contextName, queryFilter, searchControls);
			while (searchAnswer.hasMore()) {
				SearchResult currentRecord = searchAnswer.next();
				createRecord(contextName, currentRecord, searchDescription, attrs, attrTypes);
			}
		} catch (SizeLimitExceededException slee) {
			// the maximum record count is reached: the records read so far are the result
			if (searchControls.getCountLimit() == 0) {
				// With no count limit configured, the exception is passed on. With a limit,
				// reaching it just ends this search. The limit applies to each single search,
				// including each child search under each parent record.
				throw slee;
			}
		} finally {
			// searchAnswer is still null when the search call itself threw.
			if (searchAnswer != null) {
				searchAnswer.close();
			}
		}
	}

	/**
	 * The builder is kept in a field so that createRecord writes into it. The message carries the
	 * channel name as ORIGINATOR. Each top-level search runs from the configured start context,
	 * and the message is returned after all of them have finished.
	 */
	private Message lookupLDAP(boolean optimizeForMassData) throws EpiBaseException, NamingException {
		Map<String, String> messageprops = new HashMap<String, String>();
		messageprops.put("ORIGINATOR", this.channelName.toString());

		MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		this.messageBuilder = (MessageConstructor) msgStore.getMessageBuilder(this.resultMessageName, messageprops, MessageConstructor.class, optimizeForMassData);
		
		String startContext = ldapConfig.getStartContext();
        for (LocalSearch search: searches) {
        	search(startContext, search);
        }
		return messageBuilder.getMessage();
	}
	
	/**
	 * Closes the current connection first. init then replaces localVars and the SearchControls
	 * with values from the new configuration.
	 */
	public void reConfigure(Channel channel) throws EpiBaseException {
		closeConnection();
		init(channel);
	}
}
