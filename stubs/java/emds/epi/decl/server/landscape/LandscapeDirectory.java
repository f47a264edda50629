// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;

/** The host's directory of the system landscape: the scenario's server entries. */
public class LandscapeDirectory {
    private final ProcessScenario scenario;

    public LandscapeDirectory(ProcessScenario scenario) {
        this.scenario = scenario;
    }

    public <T> T getConnectionFactory(Reference<?> entryReference, Class<T> factoryClass) {
        return factoryClass.cast(new ConnectionFactory(scenario.load(entryReference)));
    }
}
