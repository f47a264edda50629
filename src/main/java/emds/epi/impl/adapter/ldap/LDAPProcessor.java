/*
 * Turns one structured content node into an LDAP entry and performs directory actions on it.
 * prepare must run first: it walks the class's attributes, collecting every value into
 * allAttributes, key values into the RDN sets and other values into modification items. It then
 * builds the entry's name under contextName. createNode, renameNode, modifyNode and deleteNode act
 * on that name through the shared context.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.namespace.QName;

/**
 * Writes one LDAP entry built from structured content into the directory.
 *
 */
public class LDAPProcessor {

    protected static Logger execLogger = Logger.getLogger("emds.runtime");

    private InitialDirContext initialDirContext;
    /**
     * Parent name; it is cloned before each append and so stays unchanged.
     */
    private final LdapName contextName;
    private LDAPClass ldapClass;
    private StructuredContent valueNode;

    /**
     * Filled in the constructor; it sends values to the RDN sets instead of to modification items.
     */
    private Set<String> keyAttrNames = new HashSet<String>();
    /**
     * Every value by attribute name; createNode uses it as the full attribute set.
     */
    private BasicAttributes allAttributes = new BasicAttributes();
    private BasicAttributes idAttributes = new BasicAttributes();
    /**
     * Key values with any newName override, forming the RDN that renameNode compares and applies.
     */
    private BasicAttributes newIdAttributes = new BasicAttributes();
    /**
     * Non-key changes in content order.
     */
    private List<ModificationItem> items = new ArrayList<ModificationItem>(30);
    private String objectClassName;

    private Rdn myRdn;
    private LdapName ldapName;

    public LDAPProcessor(LDAPClass ldapClass, StructuredContent valueNode,
            InitialDirContext initialDirContext, LdapName contextName) {
        this.ldapClass = ldapClass;
        this.valueNode = valueNode;
        this.initialDirContext = initialDirContext;
        this.contextName = contextName;
        this.objectClassName = ldapClass.getClassName();
        List<AttributeDefinition> keyAttrDefs = ldapClass.getKeyAttrs();
        for (AttributeDefinition keyAttr : keyAttrDefs)
            keyAttrNames.add(keyAttr.getAttrName());
    }

    /**
     * Unknown text gives REPLACE_ATTRIBUTE, as replace does; so "remove" gives REMOVE_ATTRIBUTE,
     * while "delete" falls back to replace.
     */
    private int getOperation(String op) {
        int mod_op = DirContext.REPLACE_ATTRIBUTE;
        if (op.equals("add"))
            mod_op = DirContext.ADD_ATTRIBUTE;
        else if (op.equals("replace"))
            mod_op = DirContext.REPLACE_ATTRIBUTE;
        else if (op.equals("remove"))
            mod_op = DirContext.REMOVE_ATTRIBUTE;
        return mod_op;
    }

    private void getAttributes(StructuredContent structNode) throws Exception {
        int mod_op = DirContext.REPLACE_ATTRIBUTE;

        for (AttributeDefinition attrDef : ldapClass.getAttributes()) {
            String attrName = attrDef.getAttrName();
            boolean isKeyAttr = keyAttrNames.contains(attrName);
            SimpleType valueType = attrDef.getAttrType();

            NodeIterator nit = structNode.selectChildren(new QName(attrName));
            // A required or key attribute without any element throws TechnicalException; an
            // optional one is skipped and yields no item.
            if (!nit.hasNext()) {
                if (attrDef.isRequired() || isKeyAttr)
                    throw new TechnicalException(
                            LocalizedStringRepository.get(
                                    "exception.missing_value_of_required_attribute_{0}",
                                    new Object[] {attrName}), false);
                continue;
            }

            while (nit.hasNext()) {
                StructuredNode subNode = nit.next();
                Object attrValue = subNode.getNodeValue(valueType, null);
                // A missing op attribute defaults to replace.
                String opcode = (String) subNode.getAttrValue(new QName("op"),
                        SimpleTypes.STRING, "replace");
                mod_op = getOperation(opcode);

                Attribute attr = new BasicAttribute(attrName, attrValue);
                Attribute allValues = allAttributes.get(attrName);
                // The first value creates the attribute and later ones add to it, so repeated
                // elements become one multi-valued attribute.
                if (allValues == null)
                    allAttributes.put(attrName, attrValue);
                else
                    allValues.add(attrValue);
                // BasicAttributes.put replaces an earlier value of the same name, so a repeated
                // key element keeps only its last value; without newName the old value is reused,
                // so the new RDN stays equal.
                if (isKeyAttr) {
                    idAttributes.put(attr);
                    String newIdValue = (String) subNode.getAttrValue(new QName(
                            "newName"), SimpleTypes.STRING, null);
                    if (newIdValue != null) {
                        Attribute newIdAttr = new BasicAttribute(attrName,
                                newIdValue);
                        newIdAttributes.put(newIdAttr);
                    } else
                        newIdAttributes.put(attr);
                } else {
                    // the values of one attribute with the same op go in one item
                    ModificationItem last = items.isEmpty() ? null : items.get(items.size() - 1);
                    // Only the last item is compared, so values merge only when consecutive: mail
                    // values with ops add, add, remove give two items, one add with two values,
                    // then one remove.
                    if (last != null && last.getModificationOp() == mod_op
                            && last.getAttribute().getID().equals(attrName))
                        last.getAttribute().add(attrValue);
                    else {
                        ModificationItem item = new ModificationItem(mod_op, attr);
                        items.add(item);
                    }
                }
            }
        }
    }

    public Rdn getRdn() {
        return myRdn;
    }

    public LdapName getLdapName() {
        return ldapName;
    }

    public void prepare() throws Exception {
        getAttributes(valueNode);

        // Several key attributes form a multi-valued RDN.
        myRdn = new Rdn(idAttributes);
        // Cloned so that appending the RDN leaves contextName unchanged, since renameNode builds
        // from it again.
        ldapName = (LdapName) contextName.clone();
        ldapName.add(myRdn);
    }

    public void createNode() throws NamingException {
        execLogger.fine("create dn: " + ldapName);
        // objectClass is added only here, so it appears in created entries but never in
        // modification items.
        allAttributes.put("objectClass", objectClassName);
        if (execLogger.isLoggable(Level.FINEST))
            execLogger.finest(allAttributes.toString());
        initialDirContext.createSubcontext(ldapName, allAttributes);
    }

    public boolean renameNode() throws NamingException {
        // When no newName changed a key value, the RDNs are equal, nothing is renamed and false is
        // returned.
        Rdn newRdn = new Rdn(newIdAttributes);
        if (newRdn.equals(myRdn))
            return false;

        LdapName newName = (LdapName) contextName.clone();
        newName.add(newRdn);
        execLogger.fine("rename " + ldapName + " to " + newName);
        initialDirContext.rename(ldapName, newName);

        // Later modifyNode or deleteNode calls then address the renamed entry.
        ldapName = newName;
        return true;
    }

    public void modifyNode() throws NamingException {
        // All non-key items go to the directory in one modifyAttributes call.
        ModificationItem[] mods = new ModificationItem[items.size()];
        items.toArray(mods);
        execLogger.fine("modify dn: " + ldapName);
        if (execLogger.isLoggable(Level.FINEST)) {
            for (ModificationItem item : mods)
                execLogger.finest(item.toString());
        }
        initialDirContext.modifyAttributes(ldapName, mods);
    }

    public void deleteNode() throws NamingException {
        execLogger.fine("delete " + ldapName);
        // Uses the current name, which renameNode may have changed.
        initialDirContext.destroySubcontext(ldapName);
    }
}
