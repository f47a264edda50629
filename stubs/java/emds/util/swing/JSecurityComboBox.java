// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;

import javax.swing.JComboBox;

/** Lists the scenario's credentials by name, after an entry for none. */
public class JSecurityComboBox extends JComboBox<String> {
    private static final long serialVersionUID = 1L;

    public JSecurityComboBox(CredentialType type) {
    }

    public void initialize(ProcessScenario scenario, String emptyText) {
        removeAllItems();
        addItem(emptyText);
        for (Reference<Credential> reference : scenario.getReferences(Credential.class)) {
            addItem(scenario.load(reference).getName());
        }
    }

    public void selectByReference(NamedReference<Credential> reference) {
        if (reference == null) {
            setSelectedIndex(0);
        } else {
            setSelectedItem(reference.getName());
        }
    }

    public NamedReference<Credential> getSelectedReference() {
        return getSelectedIndex() > 0 ? new NamedReference<Credential>(Credential.class, (String) getSelectedItem()) : null;
    }
}
