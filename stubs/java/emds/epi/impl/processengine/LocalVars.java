// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.HashMap;
import java.util.Map;

/** The variables of one call. */
public class LocalVars implements VariableContainer {
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void clear() {
        variables.clear();
    }
}
