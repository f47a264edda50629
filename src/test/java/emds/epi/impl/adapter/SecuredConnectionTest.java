/*
 * Checks both reader kinds and the ldap2 schema import over LDAPS, against an in-memory directory
 * whose certificate is generated when the class starts. Two self-signed certificates are made in a
 * temporary folder. One is the server's own, and it also feeds the trusted store. The other is
 * unrelated, and its trust store must make the connection fail. The static example, read and
 * expected helpers drive each editor as a user would, and KerberosConnectionTest uses them too. A
 * hook after each test clears the thread's trustee.
 */
package emds.epi.impl.adapter;

import static emds.epi.example.TestSupport.component;
import static emds.epi.example.TestSupport.components;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.example.LDAPAdapterExample;
import emds.epi.example.TestSupport;
import emds.epi.impl.adapter.ldap2.AttributeDefinition;
import emds.epi.impl.adapter.ldap2.LDAPClass;
import emds.epi.impl.adapter.ldap2.LDAPReaderConfig;
import emds.epi.impl.adapter.ldap2.ObjectClassesModel;
import emds.util.ssl.OrchestraX509TrustManager;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

/** The readers of both packages and the ldap2 editor's schema import over ldaps://, trusting the entry's trustee. */
class SecuredConnectionTest {
    /**
     * DN of the LDIF person that the readers bind as here. The Kerberos test binds as plain jdoe
     * instead.
     */
    static final String USER = "uid=jdoe,ou=Sales,dc=example,dc=com";
    /**
     * One password protects both generated key stores and both trust stores.
     */
    private static final String PASSWORD = "changeit";

    @TempDir
    static Path dir;
    private static InMemoryDirectoryServer server;
    /**
     * Trust store holding the server's own certificate, so the handshake succeeds.
     */
    private static LDAPData.Trustee trusted;
    /**
     * Trust store holding an unrelated self-signed certificate, so connections that use it must
     * fail the handshake.
     */
    private static LDAPData.Trustee untrusted;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The server's key store is kept whole because the listener needs its private key. Only
        // its certificate goes into the trusted store.
        File keyStore = selfSigned("server");
        trusted = trustStore(keyStore, "server");
        untrusted = trustStore(selfSigned("other"), "other");
        // Serves the key under the alias server. No trust manager is passed as the second
        // argument.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, PASSWORD.toCharArray(), "PKCS12", "server"), null);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take a free port, which ldaps() later reads through
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", InetAddress.getLoopbackAddress(),
                0, ssl.createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(config);
        // The true argument clears the directory before the example LDIF is loaded.
        server.importFromLDIF(true, "stubs/data/example.ldif");
        server.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    @AfterEach
    void forgetTrustee() {
        // the channel assigns its trustee to this thread; later tests here must not inherit it
        OrchestraX509TrustManager.assignContextTrustee(null);
    }

    /** A key store holding a new self-signed certificate for localhost (SAN dns:localhost, ip:127.0.0.1). */
    private static File selfSigned(String alias) {
        // Each alias gets its own file in the JUnit temporary folder, so the two certificates
        // never overwrite each other.
        File keyStore = dir.resolve(alias + ".p12").toFile();
        assertEquals(ResultCode.SUCCESS, ManageCertificates.main(null, null, System.err,
                "generate-self-signed-certificate", "--keystore", keyStore.getPath(), "--keystore-password", PASSWORD,
                "--keystore-type", "PKCS12", "--alias", alias, "--subject-dn", "CN=localhost,O=" + alias,
                "--key-algorithm", "EC", "--key-size-bits", "256", "--signature-algorithm", "SHA256withECDSA",
                "--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1"));
        return keyStore;
    }

    /** A trust store holding only the key store's certificate. */
    private static LDAPData.Trustee trustStore(File keyStore, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store in memory before the single certificate is
        // added.
        trust.load(null, null);
        // Only the certificate is copied, not the private key, so the trustee can verify the
        // server but cannot act as it.
        trust.setCertificateEntry(alias, keys.getCertificate(alias));
        File file = dir.resolve(alias + "-trust.p12").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        return new LDAPData.Trustee(file.getPath(), PASSWORD.toCharArray());
    }

    private static LDAPData ldaps(LDAPData.Trustee trustee) {
        LDAPData data = new LDAPData("ldapServer", "ldaps://localhost:" + server.getListenPort(),
                "com.sun.jndi.ldap.LdapCtxFactory");
        data.setSecurity("ssl", trustee);
        return data;
    }

    /**
     * The example of a reader (reader, reader2) set up in its editor as a user would: the reader gets the example
     * message type; the reader2 a query on organizationalUnit (a default class) at the root. Both start at the base.
     */
    static LDAPAdapterExample example(String kind, LDAPData data, String user, String password) throws Exception {
        LDAPAdapterExample example = new LDAPAdapterExample(kind, data, user, password);
        Container panel = example.editor.getSettingsPanel();
        if (kind.equals("reader")) {
            // Picks entry 1 of the panel's second ScenarioElementComboBox, the same choice
            // TestSupport.example makes.
            component(panel, ScenarioElementComboBox.class, 1).setSelectedIndex(1);
        } else {
            // The panel can hold several tables, so the class table is recognised by its
            // ObjectClassesModel. Column 0 holds the class name, and the organizationalUnit row is
            // selected.
            JTable classes = components(panel, JTable.class).stream()
                    .filter(table -> table.getModel() instanceof ObjectClassesModel).findFirst().orElseThrow();
            for (int row = 0; row < classes.getRowCount(); row++) {
                if (classes.getValueAt(row, 0).equals("organizationalUnit")) {
                    classes.setRowSelectionInterval(row, row);
                }
            }
            // Selects row 0 of the query tree as the parent. The third Add button (index 2) then
            // adds the query there.
            component(panel, JTree.class, 0).setSelectionRow(0);
            button(panel, "Add", 2).doClick();
        }
        // The start context field is the first text field that carries a tooltip. If no field has
        // one, orElseThrow fails the setup.
        components(panel, JTextField.class).stream().filter(field -> field.getToolTipText() != null).findFirst()
                .orElseThrow().setText("dc=example,dc=com");
        return example;
    }

    /** Runs the example and returns its message as text. */
    static String read(LDAPAdapterExample example) throws EpiBaseException {
        // Runs with an empty argument map and turns the MSG output into text.
        return example.run(new HashMap<String, Object>()).get("MSG").toString();
    }

    /** What the example reads from stubs/data/example.ldif: a person (reader) or a unit (reader2). */
    static String expected(String kind) {
        return kind.equals("reader") ? "<uid>jdoe</uid>" : "<ou>Sales</ou>";
    }

    private static JButton button(Container panel, String text, int n) {
        // Matches the button text exactly and picks the n-th match in panel order. Fewer than n+1
        // matches throws IndexOutOfBoundsException.
        return components(panel, JButton.class).stream().filter(b -> b.getText().equals(text)).toList().get(n);
    }

    @ParameterizedTest
    @ValueSource(strings = {"reader", "reader2"})
    void readsOverSslTrustingTheTrustee(String kind) throws Exception {
        assertTrue(read(example(kind, ldaps(trusted), USER, "secret")).contains(expected(kind)));

        // With the unrelated trust store the read must throw EpiBaseException. The runtime's
        // recorded last error must then name a CommunicationException.
        LDAPAdapterExample untrustedExample = example(kind, ldaps(untrusted), USER, "secret");
        assertThrows(EpiBaseException.class, () -> read(untrustedExample));
        String error = untrustedExample.getRuntime().getState().getLastError();
        assertTrue(error.contains("CommunicationException"), error);
    }

    @Test
    void importsTheSchemaOverSsl() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the import shows a dialog");
        LDAPAdapterExample example = new LDAPAdapterExample("reader2", ldaps(trusted), USER, "secret");
        // The answering thread starts before the click, because doClick does not return while the
        // modal dialog is open. It chooses device and presses OK.
        Future<?> answer = TestSupport.answerInputDialog("device");
        button(example.editor.getSettingsPanel(), "Import", 0).doClick();
        // Waits at most 30 seconds. The helper gives up after 20 seconds without a dialog, so that
        // failure surfaces here as an ExecutionException.
        answer.get(30, TimeUnit.SECONDS);

        // apply writes the imported classes into the channel, which is then read as an
        // LDAPReaderConfig.
        example.editor.apply();
        LDAPClass device = ((LDAPReaderConfig) example.channel).getObjectClasses().stream()
                .filter(objectClass -> objectClass.getClassName().equals("device")).findFirst().orElseThrow();
        List<String> attributes = device.getAttributes().stream().map(AttributeDefinition::getAttrName).toList();
        // containsAll lets the import bring more attributes than these three. The full list is
        // printed on failure.
        assertTrue(attributes.containsAll(List.of("cn", "serialNumber", "owner")), attributes.toString());
    }
}
