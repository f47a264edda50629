/*
 * Swing editor base for LDAP channels. createComponents builds a server selector, a credential
 * combo box, a scroll pane and a read-only info field. readChannelState fills the selectors from
 * the channel's LDAPChannelConfig, and writeChannelState stores the selections back. Subclasses
 * lay the components out and set the scrolled content through setScrollComponent, which needs
 * createComponents to have run.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.graph.ChannelPanelBuilder;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * This class is the base editor class for LDAP channel types.
 * 
 * 
 */
public abstract class LDAPChannelEditor extends ChannelPanelBuilder {

    protected JScrollPane scrollPanel;
    protected JTextField infoField;
    protected JEnvironmentPanel<LDAPData> serverConnection;
    protected JSecurityComboBox userBox;

    /**
     * scrollPanel is null until createComponents has run.
     */
    protected final void setScrollComponent(Component comp) {
        scrollPanel.setViewportView(comp);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The selector is typed to LDAPData, matching the server reference type in
        // LDAPChannelConfig.
        serverConnection = new JEnvironmentPanel(LDAPData.class);
        // Credential choices are limited to the technical login type.
        userBox = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);

        scrollPanel = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The scroll pane grows between 200x72 and 400x200 pixels, preferring 400x120.
        scrollPanel.setMinimumSize(new Dimension(200, 72));
        scrollPanel.setPreferredSize(new Dimension(400, 120));
        scrollPanel.setMaximumSize(new Dimension(400, 200));

        infoField = new JTextField(60);
        infoField.setEditable(false);
    }

    /**
     * Empty in this base; subclasses place the components.
     */
    protected void layoutComponents() {
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);

        LDAPChannelConfig config = (LDAPChannelConfig) channel;
        Reference<LDAPData> serverReference = config.getServerReference();
        NamedReference<Credential> userRef = config.getUserRef();

        // Each selector is initialized with the scenario before the stored reference is selected.
        serverConnection.initialize(scenario);
        serverConnection.selectByReference(serverReference);

        // The second argument is the localized not-used text, matching the optional user
        // reference.
        userBox.initialize(scenario, LocalizedStringRepository.get("description.not_used"));
        userBox.selectByReference(userRef);
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();

        LDAPChannelConfig config = (LDAPChannelConfig) channel;
        NamedReference<Credential> userRef = userBox.getSelectedReference();

        // The superclass state is written first, then both references come straight from the
        // selectors.
        config.setServerReference(serverConnection.getSelectedReference());
        config.setUserRef(userRef);
    }

}
