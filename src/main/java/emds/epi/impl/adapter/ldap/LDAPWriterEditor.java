/*
 * Swing editor for the LDAP writer configuration, made up of a message type combo box, a start
 * context field and a table of LDAP operations. readChannelState copies the configuration into the
 * widgets and keeps a reference to the configuration's own operation list, which the table model
 * displays and edits in place. Choosing a different message type clears that list and rebuilds it
 * with one root operation per element child of the message's root element. writeChannelState
 * stores the selected type, the list and the start context back. createComponents must run before
 * layoutComponents, which places the components it creates.
 */
package emds.epi.impl.adapter.ldap;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.swing.ScenarioElementComboBox;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** provides a customizer to configure the LDAP writer
 * 
 */
public class LDAPWriterEditor extends LDAPChannelEditor
{
    
    /**
     * The message type the operation list was built from; new selections are compared against it,
     * so re-selecting it keeps the list.
     */
    private Reference<MessageType> currentMessageTypeRef;    
    
    private ScenarioElementComboBox<MessageType> messageTypeBox;
    private JTextField startContextField;
    private JTable treeView;
	private ModifyTreeModel treeModel;
	
	/**
	 * This is the same list object as the configuration's root operations, so clearing and filling
	 * it here changes the configuration before writeChannelState runs.
	 */
	private List<LDAPOperation> ldapOperations;
	private JPanel settingsPanel;

    @Override
    protected void createComponents()
    {
        super.createComponents();
        
        messageTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        messageTypeBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                // Only selection events are handled and a null reference is ignored, so
                // deselecting never clears the list.
                if (evt.getStateChange() == ItemEvent.SELECTED)
                    
                {
                    Reference<MessageType> selectedType = messageTypeBox.getSelectedReference();
                    
                    if (selectedType != null)
                        messageTypeSelected(selectedType);
                }                                                           
            }            
        });
        
        startContextField = new JTextField();
        startContextField.setToolTipText(LocalizedStringRepository.get("description.example_ldap_hierarchy_level"));
        
        treeModel = new ModifyTreeModel();
		treeView = new JTable(treeModel);
		treeView.setShowGrid(true);
		
		TableColumnModel columnModel = treeView.getColumnModel();
		columnModel.setColumnMargin(4);
		
        // Column 1 is the operation column defined by ModifyTreeModel; its combo-box editor limits
        // edits to OperationType constants.
        TableColumn operationColumn = columnModel.getColumn(1);
        operationColumn.setCellEditor(new OperationTypeCellEditor());        
    }
    
    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // The table is handed to the base class before scrollPanel is placed in row 9.
        this.setScrollComponent(treeView);
                
                
        DefaultComponentFactory formsCompFactory = DefaultComponentFactory.getInstance();
        // Outer 4-pixel margins, a label column sized to its preferred width and a field column
        // that takes the remaining width.
        double[] cols2 =
        {4,
                TableLayout.PREFERRED,
                TableLayout.FILL,
                4};

        // Row 2 holds no component; row 9, which holds the table's scroll panel, is the only row
        // that grows with the panel.
        double[] rows2 = 
        {4,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.PREFERRED,
                TableLayout.FILL,
                TableLayout.PREFERRED,
                4};

        TableLayout tableLayout = new TableLayout(cols2, rows2);
        tableLayout.setHGap(4);
        tableLayout.setVGap(4);
        settingsPanel = new JPanel(tableLayout);
        
        // "1,1, 2,1" spans columns 1 to 2 of row 1, while a single pair such as "1,3" names one
        // cell.
        settingsPanel.add(headerPanel, "1,1, 2,1");
        
        settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.server")), "1,3");
        settingsPanel.add(serverConnection, "2,3");
        
        settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.user")), "1,4");
        settingsPanel.add(userBox, "2,4");
        
        settingsPanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.update_configuration")), "1,5, 2,5");
        
        settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.message_type")), "1,6");
        settingsPanel.add(messageTypeBox, "2,6");
        
        settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.start_context")), "1,7");
        settingsPanel.add(startContextField, "2,7");
        
        settingsPanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.object_class_hierarchy")), "1,8, 2,8");
        settingsPanel.add(scrollPanel, "1,9, 2,9");
        
        settingsPanel.add(infoField, "1,10, 2,10");
    }
    
    @Override
    public JPanel getSettingsPanel()
    {
        return settingsPanel;
    }

    @Override
    protected void readChannelState(boolean onInit)
    {
        super.readChannelState(onInit);
        
    	LDAPWriterConfig config = (LDAPWriterConfig) channel;
        currentMessageTypeRef = config.getMessageTypeReference();
        // No copy is made, so table edits write straight into the configuration's operations.
        ldapOperations = config.getRootLDAPOperations();
        
		treeModel.init(ldapOperations);
		
        String startContext = config.getStartContext();
        
        // The combo box is filled from the scenario before the stored reference is selected in it.
        messageTypeBox.initialize(scenario);
        messageTypeBox.selectByReference(currentMessageTypeRef);
        startContextField.setText(startContext);
    }
    
    @Override
    protected void writeChannelState() throws EpiBaseException
    {
        super.writeChannelState();
        
        LDAPWriterConfig config = (LDAPWriterConfig) channel;
        String startContext = startContextField.getText();
        
        config.setMessageTypeReference(currentMessageTypeRef);
        config.setRootLDAPOperations(ldapOperations);
        config.setStartContext(startContext);
    }

    
    /**
     * Returns early when the selection equals the current type, so the existing list and its
     * per-row operation choices survive. Otherwise the current type is replaced and the list is
     * emptied. If reading the content tree then fails, the list stays empty and the error text is
     * shown in the info field.
     */
    private void messageTypeSelected(Reference<MessageType> selectedTypeRef)
    {
    	MessageType messageType = null;
    	
    	if (selectedTypeRef == null)
    	{
    		if (currentMessageTypeRef == null)
    			return;
    	}
    	else
    	{
    		if (selectedTypeRef.equals(currentMessageTypeRef))
    			return;
    		
    		messageType = scenario.load(selectedTypeRef);
    	}    		
    	    	
        currentMessageTypeRef = selectedTypeRef;
        ldapOperations.clear();
        
        // With no type loaded the list stays empty and the method ends.
        if (messageType == null)
        	return;
        
        try
        {        	
            RootElementDef messageRoot = messageType.getContentTree(scenario);
            List<? extends ContentDef> childElements = messageRoot.getChildDefs();
            
            for(ContentDef content : childElements)
            {
            	// Only XMLElementDef children become root operations; other content definitions
            	// are skipped.
            	if (!(content instanceof XMLElementDef))
            		continue;
            	
            	XMLElementDef node = (XMLElementDef) content;
            	LDAPOperation ldapOperation = new LDAPOperation(node);
            	ldapOperations.add(ldapOperation);
            }

            // The table is rebuilt only after the list is complete.
            treeModel.init(ldapOperations);
            infoField.setText("message type changed!");
        }
        catch (EpiBaseException ce)
        {
            infoField.setText(ce.getLocalizedMessage());
            return;
        }
    }
}
