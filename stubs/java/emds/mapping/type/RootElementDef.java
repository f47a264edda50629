// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import javax.xml.namespace.QName;

/** The definition of a message type's root element, in the type's target namespace. */
public class RootElementDef extends XMLElementDef {
    private final String targetNamespace;
    private boolean elementFormQualified;

    public RootElementDef(String targetNamespace, boolean isAbstract, boolean isNillable) {
        super(null, 0, false);
        this.targetNamespace = targetNamespace;
    }

    public void setElementFormQualified(boolean elementFormQualified) {
        this.elementFormQualified = elementFormQualified;
    }

    public QName getName() {
        return new QName(targetNamespace, getSimpleName());
    }
}
