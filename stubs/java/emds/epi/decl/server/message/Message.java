// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.StructuredValue;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** A message: an XML document. */
public class Message {
    private final Document document;

    public Message(Document document) {
        this.document = document;
    }

    /** Reads a message from an XML file. */
    public static Message read(File file) throws TechnicalException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new Message(factory.newDocumentBuilder().parse(file));
        } catch (Exception e) {
            throw new TechnicalException("cannot read message " + file, e, false);
        }
    }

    public Object getContent(Class<?> contentClass) {
        return new StructuredValue(document);
    }

    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
