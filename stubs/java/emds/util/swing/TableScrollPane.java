// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.swing;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Scrolls a table that shows at least a given number of rows. */
public class TableScrollPane extends JScrollPane {
    private static final long serialVersionUID = 1L;
    private final JTable table;

    public TableScrollPane(JTable table, int rowCount) {
        super(table);
        this.table = table;
        setMinRowCount(rowCount);
    }

    public void setMinRowCount(int rowCount) {
        Dimension size = table.getPreferredScrollableViewportSize();
        table.setPreferredScrollableViewportSize(new Dimension(size.width, rowCount * table.getRowHeight()));
    }
}
