// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/** Lists the scenario's elements of one type by name, after an empty entry for none. */
public class ScenarioElementComboBox<T> extends JComboBox<String> {
    private static final long serialVersionUID = 1L;
    private final Class<T> type;
    private final List<Reference<T>> references = new ArrayList<Reference<T>>();

    public ScenarioElementComboBox(Class<T> type) {
        this.type = type;
    }

    public void initialize(ProcessScenario scenario) {
        removeAllItems();
        references.clear();
        addItem("");
        for (Reference<T> reference : scenario.getReferences(type)) {
            references.add(reference);
            addItem(((ScenarioElement) scenario.load(reference)).getName());
        }
    }

    public void selectByReference(Reference<T> reference) {
        setSelectedIndex(references.indexOf(reference) + 1);
    }

    public Reference<T> getSelectedReference() {
        int index = getSelectedIndex();
        return index > 0 ? references.get(index - 1) : null;
    }
}
