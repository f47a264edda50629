/*
 * Builds a tree that describes an LDAP object class from an XML element definition. The
 * constructor takes the fields of the element's first key as key attributes and its text-valued
 * child elements as attributes. It turns every other element child into a nested class through
 * createLDAPClass, so a subclass decides the node type of the whole tree. clone copies the lists
 * and their entries recursively, and LDAPProcessor reads the key and attribute lists to build
 * entries.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.SimpleNodePathExpression;
import emds.mapping.type.ContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all information about LDAP objectClasses 
 *
 */
public class LDAPClass implements Cloneable {

    protected String className;
    /**
     * Nested classes for child elements without text content, each built through createLDAPClass.
     */
    protected List<LDAPClass> childNodes = new ArrayList<LDAPClass>();
    protected List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
    /**
     * Attributes that form the entry's RDN; LDAPProcessor finds key values only while walking
     * attributes, so a key takes effect through a text child of the same name.
     */
    protected List<AttributeDefinition> keyAttrs = new ArrayList<AttributeDefinition>(3);

    /**
     * Accepts only SimpleNodePathExpression keys and casts their attribute definition to
     * XMLElementDef; any other path kind throws ConfigurationException.
     */
    private static XMLElementDef checkPathExpression(PathExpression pathExpression)
            throws ConfigurationException {
        if (pathExpression instanceof SimpleNodePathExpression) {
            SimpleNodePathExpression simpleSelector = (SimpleNodePathExpression) pathExpression;
            return (XMLElementDef) simpleSelector.getAttributeDef();
        }
        else
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.only_simple_keys_are_allowed_in_ldap_type"));
    }

    public LDAPClass(XMLElementDef contentDef) throws ConfigurationException {
        // An element without a key is rejected; with several keys only the first is used.
        List<ElementKey> keys = contentDef.getKeys();
        if (keys.isEmpty())
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.expected_key_definition"));
        
        ElementKey key = keys.get(0);
        for (PathExpression field : key.getFields()) {
            XMLElementDef fieldElement = checkPathExpression(field);
            String attrId = fieldElement.getSimpleName();
            SimpleType attrType = fieldElement.getValueType();
            // A key field is marked required unless its element is optional.
            AttributeDefinition attr = new AttributeDefinition(attrId, attrType, !fieldElement.isOptional());
            keyAttrs.add(attr);
        }

        className = contentDef.getDisplayName();
        List<? extends ContentDef> childElements = contentDef.getChildDefs();
        for (ContentDef child : childElements) {
            // Child definitions that are not XMLElementDef are skipped.
            if (child instanceof XMLElementDef) {
                XMLElementDef childNode = (XMLElementDef) child;

                String nodeName = childNode.getSimpleName();
                // Text children become attributes, and element children recurse into nested
                // classes.
                if (childNode.hasTextContent()) {
                    attributes.add(new AttributeDefinition(nodeName, childNode
                            .getValueType(), !childNode.isOptional()));
                } else
                    childNodes.add(createLDAPClass(childNode));
            }
        }
    }

    @Override
    public LDAPClass clone() {
        try {
            // super.clone copies only the list references, so each list is replaced and refilled;
            // the copy would otherwise share and change the original's lists.
            LDAPClass result = (LDAPClass) super.clone();
            result.attributes = new ArrayList<AttributeDefinition>();
            for (AttributeDefinition attrDef : attributes)
                result.addAttribute(attrDef.clone());
            result.keyAttrs = new ArrayList<AttributeDefinition>();
            for (AttributeDefinition attrDef : keyAttrs)
                result.addKeyAttribute(attrDef.clone());
            result.childNodes = new ArrayList<LDAPClass>();
            for (LDAPClass child : childNodes)
                result.childNodes.add(child.clone());
            return result;
        } catch (CloneNotSupportedException e) {
            // Both this class and AttributeDefinition implement Cloneable; if the exception still
            // occurs, it is logged and null is returned.
            LogHelper.logError("Failed to clone ldap class " + getClassName(), e);
            return null;
        }
    }

    /**
     * Called for each element child; an override makes all nested nodes the subclass type.
     */
    protected LDAPClass createLDAPClass(XMLElementDef childNode)
            throws ConfigurationException {
        return new LDAPClass(childNode);
    }

    @Override
    public String toString() {
        return getClassName();
    }

    public String getClassName() {
        return className;
    }

    public List<LDAPClass> getChildNodes() {
        return childNodes;
    }

    private void addAttribute(AttributeDefinition def) {
        attributes.add(def);
    }

    public List<AttributeDefinition> getAttributes() {
        return attributes;
    }

    private void addKeyAttribute(AttributeDefinition def) {
        keyAttrs.add(def);
    }

    public List<AttributeDefinition> getKeyAttrs() {
        return keyAttrs;
    }
}
