// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.List;

public class AliasResolver {
    /** Adds the reference of the element that a named reference stands for, where it resolves. */
    public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> alias,
            List<Reference<?>> referenceList) {
        if (alias == null || !(scenario instanceof ProcessScenario)) {
            return;
        }
        ProcessScenario processScenario = (ProcessScenario) scenario;
        Object element = processScenario.lookup(type, alias.getName());
        if (element != null) {
            referenceList.add(processScenario.getReference((ScenarioElement) element));
        }
    }
}
