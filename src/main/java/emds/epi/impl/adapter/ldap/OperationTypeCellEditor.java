/*
 * Table cell editor that offers every OperationType constant in a combo box; it preselects the
 * cell's current type and returns the chosen constant, which ModifyTreeModel casts back to
 * OperationType.
 */
package emds.epi.impl.adapter.ldap;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class OperationTypeCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;
	private JComboBox<?> comboBox;

    public OperationTypeCellEditor()
    {
        super(new JComboBox<OperationType>(OperationType.values()));
        // Keeps the combo box that DefaultCellEditor wraps, for access to its selection.
        comboBox = (JComboBox<?>) getComponent();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        OperationType operationType = (OperationType) value;
        comboBox.setSelectedItem(operationType);
        return comboBox;
    }

    public Object getCellEditorValue()
    {
        return comboBox.getSelectedItem();
    }    
}
