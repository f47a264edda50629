// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

/** The host's security service: resolves the scenario's credentials. */
public class SecurityService {
    private final ProcessScenario scenario;

    public SecurityService(ProcessScenario scenario) {
        this.scenario = scenario;
    }

    public Credential lookupCredential(NamedReference<Credential> reference) {
        return (Credential) scenario.lookup(Credential.class, reference.getName());
    }

    public Object getAuthenticationData(AuthenticationType type, NamedReference<Credential> reference) {
        return lookupCredential(reference).getAuthentication();
    }
}
