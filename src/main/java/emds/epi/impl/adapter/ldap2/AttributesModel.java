/*
 * A table model for viewing and editing the attribute definitions of one `LDAPClass`. It has five
 * columns: name, syntax, required, multiple and description. `setObjectClass` takes the list
 * returned by `getAttributes` as the row store. Inserts, removals and cell edits then act on that
 * list and on the `AttributeDefinition` objects inside it, and each structural change fires the
 * matching row event. Every cell is editable.
 */
package emds.epi.impl.adapter.ldap2;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

public class AttributesModel extends BaseTableModel {

    private LDAPClass ldapClass;
    /**
     * Empty until `setObjectClass` is called, so the table shows zero rows before then.
     */
    private List<AttributeDefinition> attributeList = new ArrayList<AttributeDefinition>();

    public AttributesModel() {
        super();
        addColumnDefinition("Attribute", String.class);
        addColumnDefinition("Syntax Name", String.class);
        addColumnDefinition(LocalizedStringRepository.get("description.required"), Boolean.class);
        addColumnDefinition("Multiple", Boolean.class);
        addColumnDefinition(LocalizedStringRepository.get("description.description"), String.class);
    }

    public int getRowCount() {
        return attributeList.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        AttributeDefinition attrDef = attributeList.get(rowIndex);
        switch (columnIndex) {
        case 0:
            return attrDef.getAttribute();
        case 1:
            return attrDef.getSyntaxName();
        case 2:
            return attrDef.isRequired();
        case 3:
            return attrDef.isMultiple();
        case 4:
            return attrDef.getDescription();
        default:
            // Column indexes past 4 show an empty string rather than null.
            return "";
        }
    }

    public void setObjectClass(LDAPClass ldapClass) {
        this.ldapClass = ldapClass;
        // A null `ldapClass` throws here. The `ldapClass` field is stored, but rows are read only
        // from this list.
        this.attributeList = ldapClass.getAttributes();
        fireCompleteChanged();
    }

    public void addAttribute(int rowIndex) {
        // The placeholder name uses the insertion index: inserting at row 3 gives "attr3". That
        // name can repeat an existing one once other rows have shifted.
        String attrName = "attr" + rowIndex;
        AttributeDefinition attrDef = new AttributeDefinition(attrName, "", false, false);
        // `rowIndex` may equal the current size to append; anything larger throws
        // `IndexOutOfBoundsException`.
        attributeList.add(rowIndex, attrDef);
        fireRowCreated(rowIndex);
    }

    public void removeAttribute(int index) {
        // An index outside the list throws before the deletion event fires, so listeners see no
        // event for it.
        attributeList.remove(index);
        fireRowDeleted(index);
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue) {
        // Edits aimed at a row index at or beyond the end are ignored instead of throwing.
        if (rowIndex >= attributeList.size()) {
            return;
        }

        AttributeDefinition attrDef = attributeList.get(rowIndex);
        switch (columnIndex) {
        case 0:
            attrDef.setAttribute(columnValue.toString());
            break;
        case 1:
            attrDef.setSyntaxName(columnValue.toString());
            break;
        case 2:
            // Columns 2 and 3 are declared `Boolean`, so their values are cast directly; any other
            // type throws `ClassCastException`.
            attrDef.setRequired((Boolean) columnValue);
            break;
        case 3:
            attrDef.setMultiple((Boolean) columnValue);
            break;
        case 4:
            attrDef.setDescription(columnValue.toString());
            break;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

}
