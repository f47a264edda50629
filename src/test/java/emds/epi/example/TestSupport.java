package emds.epi.example;

import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DereferencePolicy;

/** What the tests share: the example directory on loopback, its server entry, and the editors' components. */
public class TestSupport {

    /** Starts the example directory (stubs/data/example.ldif) on a free loopback port, with or without schema. */
    public static InMemoryDirectoryServer directory(boolean schema) throws Exception {
        // The policies go to a list that nothing reads, so callers that don't check dereferencing
        // get the same directory.
        return directory(schema, new ArrayList<DereferencePolicy>());
    }

    /** The example directory, adding the dereference policy of each search request it receives to a list. */
    public static InMemoryDirectoryServer directory(boolean schema, List<DereferencePolicy> derefs) throws Exception {
        // Every entry in example.ldif must lie under this base DN, or the import fails.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                // This runs on the server's threads, so callers that read the list during a test
                // should pass a thread-safe one.
                derefs.add(request.getRequest().getDereferencePolicy());
            }
        });
        if (!schema) {
            // A null schema turns off schema checking, so entries and attributes that no schema
            // defines are accepted.
            config.setSchema(null);
        }
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true clears any existing entries before the import.
        server.importFromLDIF(true, "stubs/data/example.ldif");
        server.startListening();
        return server;
    }

    /** The server entry for a directory, with simple authentication. */
    public static LDAPData ldapData(InMemoryDirectoryServer server) {
        return new LDAPData("ldapServer", "ldap://127.0.0.1:" + server.getListenPort(),
                "com.sun.jndi.ldap.LdapCtxFactory");
    }

    /**
     * The example of a kind (reader, writer) on a directory, logged in as jdoe, with the example message type chosen
     * in its editor's message type box (the panel's second ScenarioElementComboBox; the first is the server's).
     */
    public static LDAPAdapterExample example(String kind, InMemoryDirectoryServer server) throws Exception {
        LDAPAdapterExample example = new LDAPAdapterExample(kind, ldapData(server),
                "uid=jdoe,ou=Sales,dc=example,dc=com", "secret");
        component(example.editor.getSettingsPanel(), ScenarioElementComboBox.class, 1).setSelectedIndex(1);
        return example;
    }

    /** The n-th component (from 0, in the order the panel holds them) of a type in a panel. */
    public static <T extends Component> T component(Container panel, Class<T> type, int n) {
        return components(panel, type).get(n);
    }

    /**
     * Depth first, each component before its children, so the index component() takes counts
     * nested components in that order.
     */
    public static <T extends Component> List<T> components(Container panel, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : panel.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Answers the next modal dialog (e.g. the ldap2 import's input dialog) from another thread as a user would:
     * chooses the value in its list or combo box and presses OK, or Cancel for null. Needs a display; wait on the
     * result after the action that shows the dialog.
     */
    public static Future<?> answerInputDialog(Object choice) {
        return CompletableFuture.runAsync(() -> {
            try {
                JDialog dialog = null;
                // Polls every 50 ms and gives up after 20 s. If several dialogs are showing, the
                // last one in getWindows order wins.
                for (long end = System.currentTimeMillis() + 20000; dialog == null; Thread.sleep(50)) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            dialog = (JDialog) window;
                        }
                    }
                    if (dialog == null && System.currentTimeMillis() > end) {
                        throw new AssertionError("no dialog shown");
                    }
                }
                // An effectively final copy, so the lambda below can capture it.
                JDialog shown = dialog;
                // The labels come from UIManager in the dialog's own locale, as the option pane
                // shows them; a fixed "OK" would not match under another locale.
                String button = UIManager.getString(choice != null ? "OptionPane.okButtonText"
                        : "OptionPane.cancelButtonText", shown.getLocale());
                // Swing components are touched only on the event dispatch thread; a failure there
                // comes back as an exception and ends the future.
                SwingUtilities.invokeAndWait(() -> {
                    // The value is set in every list and combo box, so the same code works
                    // whichever of the two the dialog holds.
                    components(shown, JList.class).forEach(list -> list.setSelectedValue(choice, true));
                    components(shown, JComboBox.class).forEach(box -> box.setSelectedItem(choice));
                    // Fails if no button has the expected text rather than leaving the dialog
                    // open.
                    components(shown, JButton.class).stream().filter(b -> button.equals(b.getText())).findFirst()
                            .orElseThrow().doClick();
                });
            } catch (Exception e) {
                // Wrapped so that get on the future throws the cause as an ExecutionException.
                throw new CompletionException(e);
            }
        });
    }
}
