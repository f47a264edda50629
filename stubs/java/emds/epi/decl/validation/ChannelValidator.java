// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

/** Checks a channel's configuration before the scenario is deployed. */
public interface ChannelValidator {
    void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result);

    boolean needNullReferenceValidation(Channel channel);
}
