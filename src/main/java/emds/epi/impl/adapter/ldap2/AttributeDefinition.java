/*
 * A mutable description of one LDAP attribute type: its name, a description, a syntax name, and
 * whether it is required and multi-valued. New instances start with the syntax "Directory String".
 * Copies come from the copy constructor or `clone`, which carry over the same field values.
 * `getAttrName` strips an option suffix after a semicolon, while `getAttribute` returns the name
 * as stored.
 */
package emds.epi.impl.adapter.ldap2;

public final class AttributeDefinition implements Cloneable {
    private String name;
    private String description;
    private String syntaxName;
    private boolean required;
    private boolean multiple;

    public AttributeDefinition(String attrName, String description, boolean required, boolean multiple) {
        this.name = attrName;
        this.description = description;
        this.required = required;
        this.syntaxName = "Directory String";
        this.multiple = multiple;
    }

    /**
     * Copies all five fields from `def`; a null `def` throws `NullPointerException`.
     */
    public AttributeDefinition(AttributeDefinition def) {
        this.name = def.name;
        this.description = def.description;
        this.required = def.required;
        this.syntaxName = def.syntaxName;
        this.multiple = def.multiple;
    }

    /**
     * `Object.clone` copies the fields one by one. Because the class implements `Cloneable`, the
     * declared exception is not raised.
     */
    public AttributeDefinition clone() throws CloneNotSupportedException {
        return (AttributeDefinition) super.clone();
    }

    /**
     * Just to provide a better name for default drawing
     */
    @Override
	public String toString() {
        return name;
    }

    public String getAttrName() {
        // Example: "cn;lang-de" gives "cn". A semicolon at index 0 is not treated as a separator,
        // so ";x" comes back unchanged.
        int sidx = name.indexOf(';');
        if (sidx > 0) {
            return name.substring(0, sidx);
        }
        return name;
    }

    public String getAttribute() {
        return name;
    }

    public void setAttribute(String attrName) {
        this.name = attrName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMultiple() {
        return this.multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getSyntaxName() {
        return syntaxName;
    }

    public void setSyntaxName(String syntaxName) {
        this.syntaxName = syntaxName;
    }

	/**
	 * True for the exact names "member" and "uniqueMember", or when the syntax name is "DN". The
	 * comparisons are case-sensitive, so "Member" does not match.
	 */
	public boolean hasReferenceType() {
        // Fixme, those are so called well known names, but detection isn't very good here
		return name.equals("member") || name.equals("uniqueMember") || "DN".equals(syntaxName);
	}        
}
