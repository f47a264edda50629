// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

/** The host's message store: makes the builders of new messages. */
public class MessageStore {
    public Object getMessageBuilder(QName rootName, Map<String, String> properties, Class<?> builderClass,
            boolean optimizeForMassData) {
        return new MessageConstructor(rootName);
    }
}
