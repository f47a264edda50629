// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import emds.mapping.expr.PathExpression;

import java.util.Arrays;
import java.util.List;

/** A key of an element: the fields whose values identify it. */
public class ElementKey {
    private final List<PathExpression> fields;

    public ElementKey(PathExpression... fields) {
        this.fields = Arrays.asList(fields);
    }

    public List<PathExpression> getFields() {
        return fields;
    }
}
