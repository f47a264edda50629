// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** Chooses one of the scenario's landscape entries of a type. */
public class JEnvironmentPanel<T> extends JPanel {
    private static final long serialVersionUID = 1L;
    private final ScenarioElementComboBox<T> entryBox;

    public JEnvironmentPanel(Class<T> type) {
        super(new BorderLayout());
        entryBox = new ScenarioElementComboBox<T>(type);
        add(entryBox, BorderLayout.CENTER);
    }

    public void initialize(ProcessScenario scenario) {
        entryBox.initialize(scenario);
    }

    public void selectByReference(Reference<T> reference) {
        entryBox.selectByReference(reference);
    }

    public Reference<T> getSelectedReference() {
        return entryBox.getSelectedReference();
    }
}
