// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** A table model whose columns are defined one by one; an edited cell goes to {@link #changeRowValue}. */
public abstract class BaseTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

    protected void addColumnDefinition(String title, Class<?> columnClass) {
        columnNames.add(title);
        columnClasses.add(columnClass);
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses.get(column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        changeRowValue(row, column, value);
        fireTableCellUpdated(row, column);
    }

    protected abstract void changeRowValue(int row, int column, Object value);

    public void fireCompleteChanged() {
        fireTableDataChanged();
    }

    public void fireRowCreated(int row) {
        fireTableRowsInserted(row, row);
    }

    public void fireRowDeleted(int row) {
        fireTableRowsDeleted(row, row);
    }
}
