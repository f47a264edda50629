// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import emds.mapping.type.RootElementDef;

import javax.xml.namespace.QName;

/** A message type of the scenario: the definition of its XML content. */
public class MessageType extends ScenarioElement {
    private String description;
    private RootElementDef content;

    public void setDescription(String description) {
        this.description = description;
    }

    public RootElementDef getContentTree(ProcessScenario scenario) {
        return content;
    }

    public void setContent(RootElementDef content) {
        this.content = content;
    }

    public String getMessageTypeNamespace() {
        return content.getName().getNamespaceURI();
    }

    public QName getMessageTypeRootName() {
        return content.getName();
    }
}
