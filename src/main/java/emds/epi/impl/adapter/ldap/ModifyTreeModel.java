/*
 * Table model that lists an operation tree as flat rows in depth-first preorder: each node comes
 * before its children, and each child is followed by its own descendants. So A with children B
 * (which has child D) and C becomes A, B, D, C. Column 0 shows the class name and is read-only;
 * column 1 shows the operation type, and edits to it are written straight into the LDAPOperation
 * objects.
 */
package emds.epi.impl.adapter.ldap;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

public class ModifyTreeModel extends BaseTableModel
{
    private List<LDAPOperation> ldapClasses = new ArrayList<LDAPOperation>();
	
    public ModifyTreeModel()
    {
        addColumnDefinition(LocalizedStringRepository.get("description.object_class"), String.class);
        addColumnDefinition("Operation", OperationType.class);
    }
	
	public void init(List<LDAPOperation> ls)
	{
		// Clears first so that re-initialising does not append to the earlier rows.
		ldapClasses.clear();
		
		for (LDAPOperation s : ls)
			fill(s);
			
		fireCompleteChanged();
	}
	
	private void fill(LDAPOperation operation)
	{
		ldapClasses.add(operation);
		
		for (LDAPClass childNode : operation.getChildNodes())
			fill((LDAPOperation) childNode);
	}

	public int getRowCount()
	{
		return ldapClasses.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		LDAPOperation operation = ldapClasses.get(rowIndex);
		
		switch (columnIndex)
		{
			case 0:
				return operation.getClassName();
				
			case 1:
				return operation.getOperationType();
			
			default:
				return null;
		}
	}

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return columnIndex > 0;
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue)
    {
    	LDAPOperation operation = ldapClasses.get(rowIndex);
    	
        switch (columnIndex)
        {
            case 1:
            {
            	OperationType operationType = (OperationType) columnValue;
                operation.setOperationType(operationType);
                break;
            }
        }
    }
}
