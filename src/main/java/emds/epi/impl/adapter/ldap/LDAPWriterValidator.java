package emds.epi.impl.adapter.ldap;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;

/** provides a validator for the LDAP writer
 * 
 *
 */
public class LDAPWriterValidator extends LDAPChannelValidator
{
    /** prepare the validation service
     * 
     * @param scenario current scenario
     * @param channel description of the LDAP writer
     * @param result    structure which will receive the result of the validation
     */
    @Override
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result)
    {
    	super.validateChannel(scenario, channel, result);
    	
    	// A message type and at least one root operation are required. A missing start context
    	// only yields a warning.
    	LDAPWriterConfig ldapConfig = (LDAPWriterConfig) channel;
    	
    	// check the assigned message type
        ValidationHelper.checkNullObject(ldapConfig, ldapConfig.getMessageTypeReference(), "no message type selected", result);
        
        // check the root operations
        ValidationHelper.checkBooleanVal(ldapConfig, ldapConfig.getRootLDAPOperations().size()> 0, "no LDAP operation defined", result);
        
        // check start context
        String startContext = ldapConfig.getStartContext();
        ValidationHelper.checkMissingValue(ValidationType.WARNING, ldapConfig, startContext, "missing start context", result);
    }
    
    /**
     * Always true for this channel.
     */
    public boolean needNullReferenceValidation(Channel element)
    {
        return true;
    }
}
