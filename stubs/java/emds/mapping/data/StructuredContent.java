// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.data;

import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An element of a message's content: its child elements and attributes. */
public class StructuredContent {
    protected final Element element;

    StructuredContent(Element element) {
        this.element = element;
    }

    public NodeIterator selectChildren(QName name) {
        List<StructuredNode> children = new ArrayList<StructuredNode>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            String namespace = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
            if (child instanceof Element && name.getLocalPart().equals(child.getLocalName())
                    && name.getNamespaceURI().equals(namespace)) {
                children.add(new StructuredNode((Element) child));
            }
        }
        return new NodeIterator(children.iterator());
    }

    public Object getAttrValue(QName name, SimpleType type, String defaultValue) {
        String namespace = name.getNamespaceURI().length() > 0 ? name.getNamespaceURI() : null;
        if (!element.hasAttributeNS(namespace, name.getLocalPart())) {
            return defaultValue;
        }
        return type.cast(element.getAttributeNS(namespace, name.getLocalPart()));
    }
}
