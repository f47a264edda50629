package emds.epi.impl.adapter.ldap2;

import java.util.ArrayList;
import java.util.List;

/**
 * A named LDAP object class with an ordered list of attribute definitions. Clones copy each
 * attribute definition as well.
 */
public final class LDAPClass implements Cloneable
{
    /**
     * {@inheritDoc}
     * @see java.lang.Object#clone()
     */
    @Override
    public LDAPClass clone() throws CloneNotSupportedException
    {
        LDAPClass result = (LDAPClass)super.clone();

        // super.clone() would share the attribute list with the original. A fresh list of cloned
        // definitions keeps edits to the copy out of the original.
        result.attributes = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition attrDef : attributes)
        {
            result.addAttribute(attrDef.clone());
        }

        return result;
    }

    
    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The class name is used as the display text, so this returns null while no name is set.
        return getClassName();
    }


    private String className;
    private String description;

    private List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();


    /**
     * Getter for the name of this class.
     */
    public String getClassName()
    {
        return className;
    }

    
    /**
     * Setter for the name of this class.
     */
    public void setClassName(String name)
    {
        className = name;
    }

    
    /**
     * Getter for a short description of this class.
     * @return may be null.
     */
    public String getDescription()
    {
        return description;
    }


    /**
     * @param description new descr.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    
	/**
	 * Getter for the attributes of this class.
     * @return always non-null.
	 */
	public List<AttributeDefinition> getAttributes()
	{
		return attributes;
	}


    /**
     * Returns an existing definition of an attribute.
     * @param attrName name of the attribute.
     * @return null if attribute is not defined.
     */
    public AttributeDefinition lookupAttribute(String attrName)
    {
        // A null or empty name returns null without searching the list.
        if (attrName == null || attrName.length() == 0)
        {
            return null;
        }
        for (AttributeDefinition attr : attributes)
        {
            // Matching is exact and case sensitive, and the first match wins if names repeat.
            // Every stored definition must have a non-null name.
            if (attr.getAttrName().equals(attrName))
            {
                return attr;
            }
        }
        return null;
    }
    
    
    /**
	 * Add an attribute to the class.
     * @param def never null.
     */
    public void addAttribute(AttributeDefinition def)
    {
        attributes.add(def);
    }

    
    /**
     * Add an attribute to the class.
     * @param index new index.
     * @param def never null.
     */
    public void addAttribute(int index, AttributeDefinition def)
    {
        // The index must lie between 0 and the current size, otherwise List.add throws
        // IndexOutOfBoundsException.
        attributes.add(index, def);
    }

    
    public void removeAttribute(int index)
    {
        attributes.remove(index);
    }
    

    /**
     * Removes the attribute from the class.
     * @param def to be removed
     * @return row number of the attribute 0, 1,..., n >=0 or -1 not found.
     */
    public int removeAttribute(AttributeDefinition def)
    {
        // Removal is by attribute name, not by identity. Only the first entry with that name is
        // removed.
        String attrName = def.getAttrName();
        int index = 0;
        for (AttributeDefinition attr : attributes)
        {
            if (attr.getAttrName().equals(attrName))
            {
                // Removing inside the for-each loop is tolerated only because the method returns
                // right away, before the iterator advances again.
                attributes.remove(index);
                return index;
            }
            index++;
        }
        return -1;
    }


}
