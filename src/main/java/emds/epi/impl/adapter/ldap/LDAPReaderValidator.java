/*
 * Adds reader checks after the inherited channel checks. A missing message type and an empty
 * search list are reported through ValidationHelper; a missing or empty start context is only a
 * warning. needNullReferenceValidation returns true for every channel.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;

public class LDAPReaderValidator extends LDAPChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel channel,
			ValidationResult result) {
		super.validateChannel(scenario, channel, result);

		LDAPReaderConfig ldapConfig = (LDAPReaderConfig) channel;
		
		ValidationHelper.checkNullObject(ldapConfig, ldapConfig.getMessageTypeReference(), "no message type selected", result);
		ValidationHelper.checkBooleanVal(ldapConfig, ldapConfig.getSearches().size() > 0, "no LDAP query defined", result);
		String startContext = ldapConfig.getStartContext();
		if (startContext == null || startContext.length() == 0) {
			result.addResult(ValidationType.WARNING, ldapConfig.getReference(), null, ldapConfig.getName(), "missing start context");
		}
	}
	
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}

}
