// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** A namespace context that serves one namespace as the default one. */
public class BasicNamespaceContext implements NamespaceContext {
    private final String namespaceURI;

    public BasicNamespaceContext(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public String getNamespaceURI(String prefix) {
        return prefix.isEmpty() ? namespaceURI : XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespace) {
        return namespaceURI.equals(namespace) ? XMLConstants.DEFAULT_NS_PREFIX : null;
    }

    public Iterator<String> getPrefixes(String namespace) {
        String prefix = getPrefix(namespace);
        return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
    }
}
