/*
 * Runs both reader kinds against a Kerberos-backed directory that is started once for the class.
 * Each kind is tried first with the right password and then with a wrong one. Before the directory
 * starts, the JVM's krb5.conf system property is saved, and it is put back after all tests, so
 * later tests in the same JVM see the value they had. The example builder, read helper and
 * expected text come from SecuredConnectionTest, so both classes check the same reader setup with
 * different authentication.
 */
package emds.epi.impl.adapter;

import static emds.epi.impl.adapter.SecuredConnectionTest.example;
import static emds.epi.impl.adapter.SecuredConnectionTest.expected;
import static emds.epi.impl.adapter.SecuredConnectionTest.read;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.example.KerberosDirectory;
import emds.epi.example.LDAPAdapterExample;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The readers of both packages log in with Kerberos (GssHandler) and bind with GSSAPI. */
class KerberosConnectionTest {
    private static final String KRB5_CONF = "java.security.krb5.conf";

    @TempDir
    static File dir;
    private static KerberosDirectory directory;
    /**
     * The krb5.conf property as it was before start. A null here means it was unset, and
     * stopDirectory then clears the property instead of setting it.
     */
    private static String krb5Conf;

    @BeforeAll
    static void startDirectory() throws Exception {
        // start sets this JVM's krb5.conf before any Kerberos use here, and refreshes the JDK's Kerberos config
        krb5Conf = System.getProperty(KRB5_CONF);
        directory = KerberosDirectory.start("jdoe", "secret", "stubs/data/example.ldif", dir);
    }

    @AfterAll
    static void stopDirectory() {
        directory.stop();
        if (krb5Conf == null) {
            System.clearProperty(KRB5_CONF);
        } else {
            System.setProperty(KRB5_CONF, krb5Conf);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"reader", "reader2"})
    void readsWithKerberos(String kind) throws Exception {
        LDAPData data = new LDAPData("ldapServer", directory.getLdapUrl(), "com.sun.jndi.ldap.LdapCtxFactory");
        // Entries start with simple authentication, and switching it off is what routes the
        // readers through the Kerberos login.
        data.setSimpleAuthentication(false);
        assertTrue(read(example(kind, data, "jdoe", "secret")).contains(expected(kind)));

        LDAPAdapterExample wrongPassword = example(kind, data, "jdoe", "wrong");
        // A bad password fails at login rather than at bind. The read surfaces a RuntimeException
        // whose direct cause must be the LoginException itself.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> read(wrongPassword));
        assertInstanceOf(LoginException.class, failure.getCause());
    }
}
