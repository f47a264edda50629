package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.xml.namespace.QName;

/**
 * LDAPReaderConfig is the configuration of an LDAP Reader channel. This channel
 * reads data from an LDAP directory. LDAPReaderConfig extends
 * LDAPChannelConfig.
 * 
 */

public class LDAPReaderConfig extends LDAPChannelConfig {

  private QName                  messageName;
  private String                 referralPolicy   = null;
  private int                    maxLDAPRecordCount = 0;
  private String                 startContext;
  private List<LDAPClass>        objectClasses;
  private List<LocalSearch>      searches;
  private List<Parameter>        parameters;

  /**
   * Constructor.
   * 
   * @param processSenarioID - ID of the process scenario.
   * @param ID - ID of the channel.
   */
  public LDAPReaderConfig(String processSenarioID, long ID) {
    super(processSenarioID, ID);
    
    // The lists start empty rather than null because copyState appends clones to the target's
    // lists. The parameters list stays null until set.
    objectClasses = new LinkedList<LDAPClass>();
    searches = new  LinkedList<LocalSearch>();
    
    // The default message name is "result", with no namespace.
    messageName = new QName("result");
  }

  public void onCreation(ProcessScenario scenario) throws EpiBaseException {
    ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
    interfaceUtil.createDefaultServiceInterface(this,
        ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", false,
        null);
  }

  public boolean supportsCopy() {
    return true;
  }

  @Override
  public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
    // The target must be an LDAPReaderConfig, otherwise the cast throws a ClassCastException.
    LDAPReaderConfig targetConfig = (LDAPReaderConfig) target;
    
    super.copyState(scenario, targetConfig);
    
    // The QName is shared, not duplicated; QName instances are immutable.
    targetConfig.messageName = messageName;
    
    targetConfig.referralPolicy = referralPolicy;
    targetConfig.maxLDAPRecordCount = maxLDAPRecordCount;
    targetConfig.startContext = startContext;

    // Object classes and searches are cloned so edits on the copy never reach the source. Clones
    // are appended, so entries already in the target's lists are kept.
    try {
      for (LDAPClass ldapClass : objectClasses) {
        targetConfig.objectClasses.add(ldapClass.clone());
      }

      for (LocalSearch search : searches) {
        targetConfig.searches.add(search.clone());
      }
    }
    catch (CloneNotSupportedException e) {
      // If a clone fails, the entries appended before the failure stay in the target.
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.copy_of_ldapreader_failed"), e, false);
    }

    targetConfig.parameters = TypeHelper.cloneParameterList(parameters);
  }

  public QName getMessageName() {
    return messageName;
  }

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
    // The referral property is set only for a non-empty policy. Otherwise the environment is left
    // untouched and the provider's default applies.
    if (referralPolicy != null && referralPolicy.length() > 0)
      env.put(Context.REFERRAL, referralPolicy);
  }

  /**
   * @return Returns the referralPolicy.
   */
  public String getReferralPolicy() {
    return referralPolicy;
  }

  /**
   * @param referralPolicy The referralPolicy to set.
   */
  public void setReferralPolicy(String referralPolicy) {
    this.referralPolicy = referralPolicy;
  }

  /**
   * @return Returns the maxLDAPRecordCount.
   */
  public int getMaxLDAPRecordCount() {
    return maxLDAPRecordCount;
  }

  /**
   * @param maxLDAPRecordCount The maxLDAPRecordCount to set.
   */
  public void setMaxLDAPRecordCount(int maxLDAPRecordCount) {
    this.maxLDAPRecordCount = maxLDAPRecordCount;
  }

  /**
   * @return Returns the objectClasses.
   */
  public List<LDAPClass> getObjectClasses() {
    // Returns the live list, so callers edit the configuration directly.
    return objectClasses;
  }

  /**
   * @param objectClasses The objectClasses to set.
   */
  public void setObjectClasses(List<LDAPClass> objectClasses) {
    // Stores the given list itself; later changes to it change this configuration.
    this.objectClasses = objectClasses;
  }

  /**
   * @return Returns the top level searches.
   */
  public List<LocalSearch> getSearches() {
    return searches;
  }

  /**
   * @param searches The searches to set.
   */
  public void setSearches(List<LocalSearch> searches) {
    this.searches = searches;
  }

  /**
   * @return Returns the list of parameters.
   */
  public List<Parameter> getParameters() {
    return parameters;
  }

  /**
   * @param parameters The parameters to set.
   */
  public void setParameters(List<Parameter> parameters) {
    this.parameters = parameters;
  }

}
