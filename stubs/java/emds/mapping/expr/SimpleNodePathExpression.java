// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.expr;

import emds.mapping.type.XMLElementDef;

/** A path to one child element of an element. */
public class SimpleNodePathExpression implements PathExpression {
    private final XMLElementDef attributeDef;

    public SimpleNodePathExpression(XMLElementDef attributeDef) {
        this.attributeDef = attributeDef;
    }

    public XMLElementDef getAttributeDef() {
        return attributeDef;
    }
}
