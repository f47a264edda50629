// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenario;

/** The designer's service: the scenario being edited. */
public class EditorService {
    private final ProcessScenario scenario;

    public EditorService(ProcessScenario scenario) {
        this.scenario = scenario;
    }

    public ProcessScenario getCurrentProcessScenario() {
        return scenario;
    }
}
