// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.data;

import org.w3c.dom.Document;

/** The structured content of a message: its XML document from the root down. */
public class StructuredValue implements AutoCloseable {
    private final Document document;

    public StructuredValue(Document document) {
        this.document = document;
    }

    public StructuredContent getRoot() {
        return new StructuredNode(document.getDocumentElement());
    }

    public void close() {
    }
}
