// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.message;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds a message's XML document element by element, below its root. */
public class MessageConstructor {
    private final Document document;
    private Element current;
    private String defaultNamespace = "";

    MessageConstructor(QName rootName) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        current = document.createElementNS(namespaceOf(rootName), rootName.getLocalPart());
        document.appendChild(current);
    }

    /** Elements without a namespace of their own take the default namespace of the context. */
    public void setNamespaceContext(NamespaceContext namespaces) {
        defaultNamespace = namespaces.getNamespaceURI("");
    }

    private String namespaceOf(QName name) {
        String namespace = name.getNamespaceURI().length() > 0 ? name.getNamespaceURI() : defaultNamespace;
        return namespace.length() > 0 ? namespace : null;
    }

    public void createElement(QName name, Object type) {
        Element element = document.createElementNS(namespaceOf(name), name.getLocalPart());
        current.appendChild(element);
        current = element;
    }

    public void addSimpleElement(QName name, Object value) {
        createElement(name, null);
        current.setTextContent(String.valueOf(value));
        closeElement();
    }

    public void setAttribute(String name, String value) {
        current.setAttribute(name, value);
    }

    public void closeElement() {
        current = (Element) current.getParentNode();
    }

    public Message getMessage() {
        return new Message(document);
    }
}
