// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The designer's base of a channel's editor: the designer opens it on a channel of a scenario,
 * shows its settings panel and applies it to the channel.
 */
public abstract class ChannelPanelBuilder {
    protected Channel channel;
    protected ProcessScenario scenario;
    protected JPanel headerPanel;
    protected ListenerAdapter listenerAdapter;
    private JTextField nameField;

    /** Opens the editor on a channel; onInit tells that the channel is new. */
    public void open(ProcessScenario scenario, Channel channel, boolean onInit) {
        this.scenario = scenario;
        this.channel = channel;
        createComponents();
        layoutComponents();
        readChannelState(onInit);
    }

    /** Applies the editor's state to the channel. */
    public void apply() throws EpiBaseException {
        writeChannelState();
    }

    protected void createComponents() {
        listenerAdapter = new ListenerAdapter();
        nameField = new JTextField(30);
        headerPanel = new JPanel(new BorderLayout(4, 0));
        headerPanel.add(new JLabel("Name"), BorderLayout.WEST);
        headerPanel.add(nameField, BorderLayout.CENTER);
    }

    protected abstract void layoutComponents();

    public abstract Container getSettingsPanel();

    public boolean needsScrollPane() {
        return false;
    }

    protected void readChannelState(boolean onInit) {
        nameField.setText(channel.getName());
    }

    protected void writeChannelState() throws EpiBaseException {
        channel.setName(nameField.getText());
    }

    protected Channel getChannel() {
        return channel;
    }

    /** Tells the designer of changes in the editor, unless they are blocked. */
    public static class ListenerAdapter {
        private boolean blockModified;

        public void setBlockModified(boolean blockModified) {
            this.blockModified = blockModified;
        }
    }
}
