/*
 * Holds the name, simple type and required flag of one LDAP attribute, as LDAPClass builds it from
 * a key field or a text child element. clone is the shallow Object copy, which lets
 * LDAPClass.clone give each copied class its own definition objects.
 */
package emds.epi.impl.adapter.ldap;

import emds.util.type.SimpleType;

/**
 * Value Object
 *
 * This class describes an LDAP attribute
 *
 */
public class AttributeDefinition implements Cloneable {

    private String attrName;
    private SimpleType attrType;
    /**
     * Set from the source element not being optional; LDAPProcessor throws when content lacks a
     * required attribute.
     */
    private boolean required;

    public AttributeDefinition(String attrName, SimpleType attrType, boolean required) {
        this.attrName = attrName;
        this.attrType = attrType;
        this.required = required;
    }

    @Override
    public AttributeDefinition clone() throws CloneNotSupportedException {
        return (AttributeDefinition) super.clone();
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public SimpleType getAttrType() {
        return attrType;
    }

    public void setAttrType(SimpleType attrType) {
        this.attrType = attrType;
    }

    public boolean isRequired() {
        return required;
    }
}
