// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.data;

import emds.util.type.SimpleType;

import org.w3c.dom.Element;

/** An element of a message's content with its value. */
public class StructuredNode extends StructuredContent {
    StructuredNode(Element element) {
        super(element);
    }

    /** Returns the element's text as the given type; the format is not used here. */
    public Object getNodeValue(SimpleType type, Object format) {
        return type.cast(element.getTextContent());
    }
}
