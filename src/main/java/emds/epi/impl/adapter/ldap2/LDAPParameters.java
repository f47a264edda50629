/*
 * Swing table model that shows a list of Parameter objects in five columns: name, type, usage,
 * required and description. Each row is the Parameter at the same index in the properties list.
 * setProperties replaces the list with clones and fires a full change event. Cell edits arrive in
 * changeRowValue, which writes the value back into the stored Parameter.
 */
package emds.epi.impl.adapter.ldap2;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class LDAPParameters extends BaseTableModel
{
    private List<Parameter> properties;

    /**
     * Constructor
     */
    public LDAPParameters()
    {
        // Column order here fixes the indexes used by getValueAt, isCellEditable and
        // changeRowValue.
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.type"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.usage"), Parameter.UsagePattern.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.required"), Boolean.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.description"), String.class);
        this.properties = new ArrayList<Parameter>();
    }


    /** {@inheritDoc}
     * @see emds.util.BaseTableModel#getRowCount()
     */
    public int getRowCount()
    {
        // Rows map one to one onto properties; an empty list gives an empty table.
        return properties.size();
    }


    /** {@inheritDoc}
     * @see emds.util.BaseTableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Parameter prop = properties.get(rowIndex);
        switch (columnIndex)
        {
        case 0:
            return prop.getName();
        case 1:
            // The type is shown as its toString text, matching the String class declared for
            // column 1.
            return prop.getType().toString();
        case 2:
            return prop.getUsagePattern();
        case 3:
            return prop.isRequired();
        // The default branch serves column 4 and any higher index.
        default:
            return prop.getDescription();
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Only the required and description columns can be edited; name, type and usage stay
        // read-only in the table.
        return columnIndex > 2;
    }


    /**
     * @see emds.util.BaseTableModel#changeRowValue(int, int, java.lang.Object)
     */
    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue)
    {
        // The row index selects the Parameter object itself, so an edit changes the stored object
        // in place.
        Parameter prop = properties.get(rowIndex);
         
        switch (columnIndex)
        {
        case 2:
            prop.setUsagePattern((Parameter.UsagePattern)columnValue);
            break;
        case 3:
            prop.setRequired((Boolean)columnValue);
            break;
        case 4:
            prop.setDescription((String)columnValue);
            break;
        default:
            break;
        }
    }


    /**
     * {@link List} of {@link Parameter}
     * @return the properties
     */
    public List<Parameter> getProperties()
    {
        // Returns the live list, not a copy; changes made through it fire no table event.
        return properties;
    }


    /**
     * Replaces the properties with copies of the given parameters.
     */
    public void setProperties(List<Parameter> parameters)
    {
        // A null argument counts as an empty list: if the model is already empty, nothing changes
        // and no event fires.
        if (parameters == null)
        {
            if (this.properties.isEmpty())
            {
                return;
            }
        }
        else
        {
            // An equal list, as judged by List.equals and Parameter.equals, leaves the model
            // untouched and fires no event.
            if (parameters.equals(this.properties))
            {
                return;
            }
        }
        this.properties.clear();
        if (parameters != null)
        {
            for (Parameter property : parameters)
            {
                // Clones are stored, so table edits change these copies rather than the caller's
                // Parameter objects.
                this.properties.add(property.clone());
            }
        }
        // The event is fired once after the whole list is replaced.
        fireCompleteChanged();
    }
}
