/*
 * Abstract Swing editor base for LDAP channel settings. createComponents builds a server selector,
 * a technical-login credential combo box and a read-only info field. readChannelState fills both
 * selectors from the scenario and selects the references stored in the LDAPChannelConfig held in
 * channel; writeChannelState copies the selections back into that config. Subclasses report status
 * through showError and showInfo, which share the info field, and can use makeParametersPanel to
 * show an LDAPParameters model as a table.
 */
package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.graph.ChannelPanelBuilder;
import emds.util.ColorHelper;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.TableScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

public abstract class LDAPChannelEditor extends ChannelPanelBuilder
{
    protected JTextField infoField;
    protected Color standardTextColor;

    protected JEnvironmentPanel<LDAPData> serverConnection;
    protected JSecurityComboBox userBox;


    /**
     * Helper method which creates a scrollable table for editing the parameters.
     */
    protected static Component makeParametersPanel(LDAPParameters tableModel)
    {
        // The code below reaches columns 1 to 4 by index, so the model must define at least five
        // columns; the LDAPParameters constructor defines exactly five.
        JXTable propertyTable = new JXTable(tableModel);
        
        // Both the constructor argument and setMinRowCount ask for four rows, so the panel keeps a
        // height of four rows even when the model is empty.
        TableScrollPane variablesPanel = new TableScrollPane(propertyTable, 4);
        variablesPanel.setMinRowCount(4);
        propertyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JTableHeader tableHeader = propertyTable.getTableHeader();
        tableHeader.setReorderingAllowed(false);
        Font font = tableHeader.getFont();
        tableHeader.setFont(font.deriveFont(Font.BOLD));
        TableColumnModel columnModel = propertyTable.getColumnModel();
        // The type column may grow up to twice its preferred width, usage and required are pinned
        // to their preferred width, and the description column is at least 200 pixels wide.
        TableColumn typeColumn = columnModel.getColumn(1);
        typeColumn.setMaxWidth(typeColumn.getPreferredWidth() * 2);
        typeColumn.setResizable(true);
        TableColumn usageColumn = columnModel.getColumn(2);
        usageColumn.setMaxWidth(usageColumn.getPreferredWidth());
        usageColumn.setResizable(false);
        TableColumn requColumn = columnModel.getColumn(3);
        requColumn.setMaxWidth(requColumn.getPreferredWidth());
        requColumn.setResizable(false);
        TableColumn descColumn = columnModel.getColumn(4);
        descColumn.setMinWidth(200);

        variablesPanel.setBorder(BorderFactory.createEmptyBorder());

        return variablesPanel;
    }

    
    /**
     * {@inheritDoc}
     * @see emds.epi.graph.ChannelPanelBuilder#createComponents()
     */
    @Override
    protected void createComponents()
    {
        super.createComponents();
        
        serverConnection = new JEnvironmentPanel<LDAPData>(LDAPData.class);
        userBox = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);

        infoField = new JTextField(60);
        infoField.setEditable(false);
        // The default foreground is captured right after construction, before any showError call
        // changes it, so that showInfo can restore it later.
        standardTextColor = infoField.getForeground();
    }

    
    protected void layoutComponents()
    {
    }
    
    
    /**
     * {@inheritDoc}
     * @see emds.epi.graph.ChannelPanelBuilder#readChannelState(boolean)
     */
    @Override
    protected void readChannelState(boolean onInit)
    {
        super.readChannelState(onInit);
        
        // The cast assumes the edited channel is an LDAPChannelConfig; any other channel type
        // throws ClassCastException here.
        LDAPChannelConfig config = (LDAPChannelConfig)channel;
        
        Reference<LDAPData> serverReference = config.getServerReference();
        NamedReference<Credential> userRef = config.getUserRef();

        // Each selector is filled from the current scenario before the stored reference is
        // selected in it.
        serverConnection.initialize(scenario);
        serverConnection.selectByReference(serverReference);
        // The combo box also gets the localized "not used" text along with the scenario.
        userBox.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
        userBox.selectByReference(userRef);
    }


    /**
     * {@inheritDoc}
     * @see emds.epi.graph.ChannelPanelBuilder#writeChannelState()
     */
    @Override
    protected void writeChannelState() throws EpiBaseException
    {
        super.writeChannelState();
        
        LDAPChannelConfig config = (LDAPChannelConfig)channel;

        // Both selections are taken from the widgets first and then written into the config.
        NamedReference<Credential> userRef = userBox.getSelectedReference();
        config.setServerReference(serverConnection.getSelectedReference());
        config.setUserRef(userRef);
    }

    
    protected void showError(String text)
    {
        // Errors use ColorHelper.HIGHLIGHT; the same field and text replace any earlier message.
        infoField.setForeground(ColorHelper.HIGHLIGHT);
        infoField.setText(text);
    }


    protected void showInfo(String text)
    {
        // Restores the foreground captured in createComponents, undoing a previous showError
        // colour.
        infoField.setForeground(standardTextColor);
        infoField.setText(text);
    }


    
    public boolean needsScrollPane()
    {
        return true;
    }
}
