// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The definition of an element of a message type: its name, occurrence, attributes, keys and child elements.
 * An element without child elements holds text of its value type.
 */
public class XMLElementDef extends BaseContentDef {
    private final List<BaseContentDef> childDefs = new ArrayList<BaseContentDef>();
    private final List<ElementKey> keys = new ArrayList<ElementKey>();
    private final Map<QName, SimpleTypeDefInterface> attributes = new LinkedHashMap<QName, SimpleTypeDefInterface>();
    private String name;
    private int minOccurs;
    private String maxOccurs;
    private SimpleType valueType = SimpleTypes.STRING;

    /** Creates the definition as the child at the given position of the parent, if there is one. */
    public XMLElementDef(XMLElementDef parent, int position, boolean isReference) {
        if (parent != null) {
            parent.childDefs.add(Math.min(position, parent.childDefs.size()), this);
        }
    }

    public void init(String name, Object type, int minOccurs, String maxOccurs) {
        this.name = name;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public void addAttribute(QName name, Object form, SimpleTypeDefInterface type, boolean required, Object defaultValue,
            boolean fixed) {
        attributes.put(name, type);
    }

    public Map<QName, SimpleTypeDefInterface> getAttributes() {
        return attributes;
    }

    public List<ElementKey> getKeys() {
        return keys;
    }

    public String getSimpleName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public SimpleType getValueType() {
        return valueType;
    }

    public boolean isOptional() {
        return minOccurs == 0;
    }

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public List<BaseContentDef> getChildDefs() {
        return childDefs;
    }

    public boolean hasTextContent() {
        return childDefs.isEmpty();
    }
}
