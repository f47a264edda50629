package emds.epi.impl.adapter.ldap2;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Stores the object classes used in an LDAPReader.
 * Implements ComboBoxModel to allow listing the object class names in a combobox.
 * 
 */
@SuppressWarnings("serial")
public class ObjectClassesModel extends BaseTableModel implements ComboBoxModel
{
    /**
     * Table rows use 0-based indices into this list. Combo box indices are shifted by one because
     * index 0 is the empty entry.
     */
    private List<LDAPClass>     objectClasses   = new ArrayList<LDAPClass>();
    private LDAPClass           selectedObject;
    private List<ListDataListener> comboListeners  = new LinkedList<ListDataListener>();
    
    /**
     * Constructor.
     */
    public ObjectClassesModel() {
        super();
        addColumnDefinition(LocalizedStringRepository.get("description.object_class_name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("description.description"), String.class);
    }
    
    /** {@inheritDoc} */
    public int getRowCount() {
        return objectClasses.size();
    }

    /** {@inheritDoc} */
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
        // Column 0 shows the name; every other column shows the description.
        LDAPClass ldapClass = objectClasses.get(rowIndex);   
        if (columnIndex == 0) {
            return ldapClass.getClassName();
        }
        return ldapClass.getDescription();
    }

    /**
     * @param objectClasses The object classes to show.
     */
    public void setObjectClasses(List<LDAPClass> objectClasses)
    {
        // Clears the currently held list object before adopting the new one. Passing that same
        // list empties it.
        removeAllElements();
        this.objectClasses = objectClasses;
        fireCompleteChanged();
        // The combo box indices of the new entries are 1 to size.
        fireIntervalAdded(this, 1, objectClasses.size());
    }
    
    /**
     * Returns the configured object class for editing.
     * 
     * @return  object class for editing.
     */
    public List<LDAPClass> getObjectClasses()
    {
        return objectClasses;
    }
    
    /**
     * Find the object class with this class name.
     * 
     * @param className - name of the object class as a String.
     * @return object class that matches this name or <code>null</code> if not found.
     */
    public LDAPClass lookupObjectClass(String className)
    {
        // Null or empty names return null without searching.
        if ((className == null) || (className.length() == 0))
            return null;

        for (LDAPClass objectClass : objectClasses)
        {
            // Returns the first case-sensitive match.
            if (className.equals(objectClass.getClassName()))
                return objectClass;
        }
        return null;
    }
    
    /**
     * Returns class for the index in the list.
     * 
     * @param  index - index in the model list.
     * @return object class associated with this index.
     */
    public LDAPClass getObjectClass(int index) {
        return objectClasses.get(index);
    }

    /**
     * Add new object class and assign default values.
     */
    public void addNewObjectClass()
    {
        int newIndex = objectClasses.size();
        LDAPClass newClass = new LDAPClass();
        
        // default values
        newClass.setClassName("objectClass"+newIndex);
        
        objectClasses.add(newClass);
        
        this.fireRowCreated(newIndex);
        // Table row n is combo box index n+1.
        fireIntervalAdded(this, newIndex+1, newIndex+1);
    }

    public void addObjectClass(LDAPClass newClass) 
    {
        int newIndex = objectClasses.size();
        
        objectClasses.add(newClass);
        
        this.fireRowCreated(newIndex);
        fireIntervalAdded(this, newIndex+1, newIndex+1); 
        
    }
    
    /**
     * Add new object class replacing the object class with the same name.
     * If no class with the name exists the new class will be added.
     * 
     * @param newClass the object class to add
     */
    public void createOrReplaceObjectClass(LDAPClass newClass) {
        LDAPClass oldClass = lookupObjectClass(newClass.getClassName());
        if (oldClass != null) {
            // The old class is removed and the new one appended, so the replaced class moves to
            // the end.
            removeObjectClass(objectClasses.indexOf(oldClass));
        }
        addObjectClass(newClass);
    }
    
    /**
     * Remove object class which has the specified index.
     * 
     * @param  index - index in the model list.
     */
    public void removeObjectClass(int index)
    {
        objectClasses.remove(index);
        
        fireRowDeleted(index);
        fireIntervalRemoved(this, index + 1, index + 1);
    }

    /** {@inheritDoc} */
    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue) {
        LDAPClass objectClass = getObjectClass(rowIndex);
        
        if (columnIndex == 0) {
            objectClass.setClassName(columnValue.toString());
        }
        else {
            objectClass.setDescription(columnValue.toString());
        }
        // The combo box index is the row index plus one.
        fireContentsChanged(this, rowIndex + 1, rowIndex + 1);
    }

    /** {@inheritDoc} */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }
 
    /** {@inheritDoc} */
    public LDAPClass getSelectedItem() {
        return selectedObject;
    }
 
    /** {@inheritDoc} */
    public void setSelectedItem(Object item) 
    {
        // Events fire only when the selection really changes. A non-LDAPClass item throws a
        // ClassCastException.
        if ((selectedObject != null && !this.selectedObject.equals(item)) || (selectedObject == null && item != null) )
        {
            this.selectedObject = (LDAPClass)item;
            // The -1 indices follow the Swing combo box convention for a changed selection.
            fireContentsChanged(this, -1, -1);
        }
    }
 
    /** {@inheritDoc} */
    public LDAPClass getElementAt(int index) {
        // index 0 is the empty entry, object classes follow from index 1
        if (index>0 && index<=objectClasses.size())
            return objectClasses.get(index-1);
        return null;
    }
 
    /** {@inheritDoc} */
    public int getSize() {
        // The extra slot is the empty entry at index 0.
        return objectClasses.size() + 1;
    }
 
    /** {@inheritDoc} */
    public void addListDataListener(ListDataListener listener) {
        comboListeners.add(listener);
    }
 
    /** {@inheritDoc} */
    public void removeListDataListener(ListDataListener listener) {
        comboListeners.remove(listener);
    }
 
    private void fireIntervalAdded(Object source, int index0, int index1) {
        ListDataEvent e = new ListDataEvent(source, ListDataEvent.INTERVAL_ADDED, index0, index1);
 
        for(ListDataListener listener : comboListeners) {
            listener.intervalAdded(e);
        }
    }
 
    private void fireIntervalRemoved(Object source, int index0, int index1) {
        ListDataEvent e = new ListDataEvent(source, ListDataEvent.INTERVAL_REMOVED, index0, index1);
 
        for(ListDataListener listener : comboListeners) {
            listener.intervalRemoved(e);
        }
    }
 
    private void fireContentsChanged(Object source, int index0, int index1) {
        ListDataEvent e = new ListDataEvent(source, ListDataEvent.CONTENTS_CHANGED, index0, index1);
 
        for(ListDataListener listener : comboListeners) {
            listener.contentsChanged(e);
        }
    }
 
    private void removeAllElements() 
    { 
        // A removal event is sent only when entries existed. The selection is cleared in both
        // cases.
        if (objectClasses.size() > 0) {
          int firstIndex = 1;
          int lastIndex = objectClasses.size();
          objectClasses.clear();
          selectedObject = null;
          fireIntervalRemoved(this, firstIndex, lastIndex);
        } else {
          selectedObject = null;
        }
    }
}
