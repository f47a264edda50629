// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.graph.dialogs;

import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** Shows parameters in a table: name, type and usage. */
public class PropertiesPanelDescriptor {
    private final List<Parameter> properties = new ArrayList<Parameter>();
    private final AbstractTableModel model = new AbstractTableModel() {
        private static final long serialVersionUID = 1L;
        private final String[] columns = {"Name", "Type", "Usage"};

        public int getRowCount() {
            return properties.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int row, int column) {
            Parameter parameter = properties.get(row);
            return column == 0 ? parameter.getName() : column == 1 ? parameter.getType() : parameter.getUsagePattern();
        }
    };
    private final JScrollPane panel = new JScrollPane(new JTable(model));

    public PropertiesPanelDescriptor(Object owner, SimpleTypes[] types, Object listener, boolean editable) {
    }

    public Component getPanelComponent() {
        return panel;
    }

    public void setProperties(Collection<Parameter> parameters) {
        properties.clear();
        if (parameters != null) {
            properties.addAll(parameters);
        }
        model.fireTableDataChanged();
    }

    public List<Parameter> getProperties() {
        return new ArrayList<Parameter>(properties);
    }
}
