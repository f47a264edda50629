/*
 * Checks an LDAP channel configuration. A missing name or server reference is reported through
 * ValidationHelper, while a missing credential only adds a warning because the credential is
 * optional.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Validator for configuration of LDAP channels.
 * 
 */
public abstract class LDAPChannelValidator implements ChannelValidator {

    public void validateChannel(ProcessScenarioReader scenario,
            Channel channel, ValidationResult result) {
        // Channels of any other type fail this cast.
        LDAPChannelConfig ldapConfig = (LDAPChannelConfig) channel;
       
        ValidationHelper.checkNullString(ldapConfig, ldapConfig.getName(), 
                LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);

        ValidationHelper.checkNullObject(ldapConfig, ldapConfig.getServerReference(), "no LDAP server selected", result);

        // The warning is tied to the channel's reference and name, with no detail object.
        if (ldapConfig.getUserRef() == null)
            result.addResult(ValidationType.WARNING, ldapConfig.getReference(),
                    null, ldapConfig.getName(), "no user selected");
    }

}
