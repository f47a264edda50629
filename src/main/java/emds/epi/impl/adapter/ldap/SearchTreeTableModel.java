/*
 * Shows a tree of `LocalSearch` nodes as a flat table. `init` walks each root depth-first, placing
 * every parent before its children, into one list whose index is the row number. The columns show
 * the class name, the query filter and the alias-dereference flag. Edits to the filter and flag
 * cells are written straight back into the `LocalSearch` objects.
 */
package emds.epi.impl.adapter.ldap;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

public class SearchTreeTableModel extends BaseTableModel {

    private List<LocalSearch> searches = new ArrayList<LocalSearch>();
    
    public SearchTreeTableModel() {
        super();
        addColumnDefinition(LocalizedStringRepository.get("description.object_class"), String.class) ;
        addColumnDefinition("Query", String.class) ;
        addColumnDefinition("Deref", Boolean.class) ;
    }

    public void init(List<LocalSearch> ls) {
        // Rows from an earlier `init` are dropped first, so calling it again replaces the table
        // rather than appending.
        searches.clear();
        for (LocalSearch s : ls) {
            fill(s);
        }
        fireCompleteChanged();
    }
    
    private void fill(LocalSearch searchNode) {
        searches.add(searchNode);
        for (LDAPClass childNode : searchNode.getChildNodes()) {
            // Each child is cast to `LocalSearch`, so a tree holding any other `LDAPClass` subtype
            // throws `ClassCastException`. Example: root A with children B and C, where B has
            // child D, gives rows A, B, D, C.
            fill((LocalSearch)childNode);
        }
    }
    
    @Override
    public int getRowCount() {
        return searches.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LocalSearch current = searches.get(rowIndex);

        switch (columnIndex) {
        case 0:
            return current.getClassName();
        case 1:
            return current.getQueryFilter();
        case 2:
            return current.derefAliases();
        }

        // Column indexes outside 0 to 2 yield null.
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0, the class name, stays read-only, matching the absence of a case for it in
        // `changeRowValue`.
        return columnIndex > 0;
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue) {
        LocalSearch search = searches.get(rowIndex);

        switch (columnIndex) {
        case 1:
            search.setQueryFilter(columnValue.toString());
            break;

        case 2:
            // The flag column is declared as `Boolean`, so the editor is expected to hand over a
            // `Boolean`; any other type throws `ClassCastException`.
            Boolean value = (Boolean) columnValue;
            search.setDerefAliases(value);
            break;
        }

    }

}
