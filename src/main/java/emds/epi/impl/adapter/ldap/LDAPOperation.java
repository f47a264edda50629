/*
 * LDAPClass variant that carries an operation type and overrides createLDAPClass, so every nested
 * child node is an LDAPOperation as well.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.XMLElementDef;

public class LDAPOperation extends LDAPClass {

    /**
     * The constructor does not set it, so each node, nested ones included, starts as modify.
     */
    private OperationType operationType = OperationType.modify;

    public LDAPOperation(XMLElementDef contentDef) throws ConfigurationException {
        super(contentDef);
    }

    @Override
    protected LDAPOperation createLDAPClass(XMLElementDef childNode)
            throws ConfigurationException {
        return new LDAPOperation(childNode);
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
}
