/*
 * Tests importing an LDAP object class from an in-memory directory into the editor, driven through
 * EditorDriver. Each test gets a fresh directory server before it runs, and that server is shut
 * down afterwards. importClass answers the input dialog, presses Import, then reads the required
 * and optional attribute names back from the attribute table.
 */
package emds.epi.impl.adapter.ldap2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.example.TestSupport;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

// Answers the import's dialog as a user would: needs a display (CI: Xvfb and -Dawt.headless=false).
class ObjectClassImporterTest {
    private InMemoryDirectoryServer server;

    @BeforeEach
    void start() throws Exception {
        // A missing display skips the test rather than failing it, and this happens before the
        // server is created.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        server = TestSupport.directory(true);
    }

    @AfterEach
    void stop() {
        // server stays null when the assumption above skipped the test, so there is nothing to
        // shut down.
        if (server != null) {
            // The true argument also closes any client connections the editor still holds to the
            // in-memory server.
            server.shutDown(true);
        }
    }

    /** Presses Import, chooses the class in the dialog and returns the required and the optional attributes. */
    private static String importClass(EditorDriver editor, String className) throws Exception {
        // The answer is arranged before the click that opens the dialog; get then throws if the
        // dialog is not answered within 30 seconds.
        var answer = TestSupport.answerInputDialog(className);
        editor.click("Import", 0);
        answer.get(30, TimeUnit.SECONDS);
        editor.selectClass(className);
        // For example "cn objectClass / description l o ...": the required names, a slash, then
        // the optional names, each group in table row order.
        return attributes(editor, true) + " / " + attributes(editor, false);
    }

    private static String attributes(EditorDriver editor, boolean required) {
        // Column 2 holds the required flag, compared by equals with the boxed argument, and column
        // 0 holds the name. If no rows match, the group is an empty string.
        return IntStream.range(0, editor.attributes.getRowCount())
                .filter(row -> editor.attributes.getValueAt(row, 2).equals(required))
                .mapToObj(row -> (String) editor.attributes.getValueAt(row, 0)).collect(Collectors.joining(" "));
    }

    @Test
    void importsAClassOfTheServersSchema() throws Exception {
        EditorDriver editor = new EditorDriver(server, null, null);
        assertEquals("cn objectClass / description l o ou owner seeAlso serialNumber", importClass(editor, "device"));
        assertEquals(7, editor.classes.getRowCount());
    }

    @Test
    void replacesTheClassOfTheSameNameWithTheChannelsUser() throws Exception {
        // This test binds as this user with a password, unlike the first test's null user and
        // password.
        EditorDriver editor = new EditorDriver(server, "uid=jdoe,ou=Sales,dc=example,dc=com", "secret");
        String attributes = importClass(editor, "inetOrgPerson");
        // Only the required part before " / " is compared exactly. The spaces around each optional
        // name make it match a whole name that is not the last in the list.
        assertEquals("cn objectClass sn", attributes.substring(0, attributes.indexOf(" / ")));
        assertTrue(attributes.contains(" carLicense ") && attributes.contains(" manager "), attributes);
        // Column 0 of every row of the class table, joined in row order, with inetOrgPerson listed
        // only once, at the end.
        assertEquals("top person organizationalPerson organizationalUnit groupOfNames inetOrgPerson",
                IntStream.range(0, editor.classes.getRowCount()).mapToObj(row -> editor.classes.getValueAt(row, 0))
                        .map(String::valueOf).collect(Collectors.joining(" ")));
    }
}
