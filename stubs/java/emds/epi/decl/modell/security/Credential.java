// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ScenarioElement;

/** A named login of the scenario: user name and password. */
public class Credential extends ScenarioElement {
    private final PasswordAuthentication authentication;

    public Credential(String name, String userName, String password) {
        setName(name);
        authentication = new PasswordAuthentication(userName, password);
    }

    public NamedReference<Credential> getNamedReference() {
        return new NamedReference<Credential>(Credential.class, getName());
    }

    public PasswordAuthentication getAuthentication() {
        return authentication;
    }
}
