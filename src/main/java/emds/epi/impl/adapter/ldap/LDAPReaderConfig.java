/*
 * Holds the settings of the LDAP reader channel: the result message type and name, the referral
 * policy, the record count limit, the start context, the search tree and the declared parameters.
 * Almost all members are plain accessors. The referral policy reaches the connection environment
 * only when it is non-empty. The message type reference is reported among the channel's referenced
 * elements.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.xml.namespace.QName;

public class LDAPReaderConfig extends LDAPChannelConfig {

	private Reference<MessageType> messageTypeReference;

	private QName messageName;
	/**
	 * null or empty means that no referral setting is passed to the connection.
	 */
	private String referralPolicy = null;
	/**
	 * 0 means no limit; the reader applies the value only when it is greater than 0.
	 */
	private int maxLDAPRecordCount = 0;
	private String startContext;

	/**
	 * Starts empty, so a new configuration has zero searches. getSearches hands out this list
	 * itself, and the editor changes it in place.
	 */
	private List<LocalSearch> searches = new LinkedList<LocalSearch>();
	
	/** vector of parameter definitions */
	private List<Parameter> parameters;
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(messageTypeReference);
	}

	public LDAPReaderConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}
	
	
	/**
	 * Creates a default request-response service interface named "DEFAULT_INTERFACE". The editor
	 * later prepares its default operation with the declared parameters.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE,
				"DEFAULT_INTERFACE",
				false, null);
	}
	

	/**
	 * @return the messageTypeReference
	 */
	public Reference<MessageType> getMessageTypeReference() {
		return messageTypeReference;
	}
	
	/**
	 * @param messageTypeReference the messageTypeReference to set
	 */
	public void setMessageTypeReference(Reference<MessageType> messageTypeReference) throws EpiBaseException {
		this.messageTypeReference = messageTypeReference;
	}
	

	/**
	 * @return the messageName
	 */
	public QName getMessageName() {
		return messageName;
	}

	/**
	 * @param messageName the messageName to set
	 */
	public void setMessageName(QName messageName) {
		this.messageName = messageName;
	}
	
	public String getStartContext() {
		return startContext;
	}

	public void setStartContext(String startContext) {
		this.startContext = startContext;
	}
	
	@Override
	public void addConnectParameters(Hashtable<String, String> env) {
		// An empty policy, which the editor offers as its first choice, adds no REFERRAL entry, so
		// the JNDI provider's default applies.
		if (referralPolicy != null && referralPolicy.length() > 0) {
			env.put(Context.REFERRAL, referralPolicy);
		}
	}

	/**
	 * @return the referralPolicy
	 */
	public String getReferralPolicy() {
		return referralPolicy;
	}

	/**
	 * @param refferralPolicy the referralPolicy to set
	 */
	public void setReferralPolicy(String refferralPolicy) {
		this.referralPolicy = refferralPolicy;
	}
	
	/**
	 * @return the maxLDAPRecordCount
	 */
	public int getMaxLDAPRecordCount() {
		return maxLDAPRecordCount;
	}

	/**
	 * @param maxLDAPRecordCount the maxLDAPRecordCount to set
	 */
	public void setMaxLDAPRecordCount(int maxLDAPRecordCount) {
		this.maxLDAPRecordCount = maxLDAPRecordCount;
	}

	/**
	 * @return the searches
	 */
	public List<LocalSearch> getSearches() {
		return searches;
	}

	/**
	 * @param searches the searches to set
	 */
	public void setSearches(List<LocalSearch> searches) {
		this.searches = searches;
	}

	/**
	 * @return the parameters
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}
	
	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}
}
