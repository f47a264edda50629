// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.type;

import emds.epi.impl.processengine.LocalVars;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeHelper {
    /** The usage patterns of the parameters that a caller hands in. */
    public static final Set<Parameter.UsagePattern> INPUT_FILTER = EnumSet.of(Parameter.UsagePattern.INPUT);

    /** Puts the argument of each parameter that passes the filter into the variables. */
    public static void initExternal(Collection<Parameter> parameters, Set<Parameter.UsagePattern> filter,
            LocalVars variables, Map<String, Object> arguments) {
        if (parameters == null) {
            return;
        }
        for (Parameter parameter : parameters) {
            String name = parameter.getName();
            if (filter.contains(parameter.getUsagePattern()) && arguments.containsKey(name)) {
                variables.setVariable(name, arguments.get(name));
            }
        }
    }

    public static List<Parameter> cloneParameterList(List<Parameter> parameters) {
        if (parameters == null) {
            return null;
        }
        List<Parameter> result = new ArrayList<Parameter>(parameters.size());
        for (Parameter parameter : parameters) {
            result.add(parameter.clone());
        }
        return result;
    }
}
