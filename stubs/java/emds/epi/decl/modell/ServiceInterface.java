// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.List;

/** The interface through which a process calls a channel: its parameters. */
public class ServiceInterface extends ScenarioElement {
    private List<Parameter> parameters;

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
