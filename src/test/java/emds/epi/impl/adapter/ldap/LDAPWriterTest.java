/*
 * Runs the example's LDAP writer against an in-memory directory that is created before each test
 * and shut down after it. Each test first uses writer to set the operation of the units' row and
 * of the persons' row, plus the base DN. It then passes an XML message to write, which wraps the
 * message in a directory root and hands it over as argument MSG. The resulting entries are read
 * back from the server and checked. The tests cover replicate, per-element operations, repeated
 * attributes and the errors raised for bad input.
 */
package emds.epi.impl.adapter.ldap;

import static emds.epi.example.TestSupport.component;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.example.LDAPAdapterExample;
import emds.epi.example.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

class LDAPWriterTest {
    /**
     * Replaced before each test, so no entry written by one test is seen by another.
     */
    private InMemoryDirectoryServer server;
    /**
     * Holds message.xml, which write overwrites on each call, so one test may write several
     * messages in a row.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startDirectory() throws Exception {
        server = TestSupport.directory(true);
    }

    @AfterEach
    void stopDirectory() {
        server.shutDown(true);
    }

    /** The example's writer with the operations of the units' and the persons' rows, under dc=example,dc=com. */
    private LDAPAdapterExample writer(OperationType units, OperationType persons) throws Exception {
        LDAPAdapterExample example = TestSupport.example("writer", server);
        // Table 0 of the settings panel takes the operation in column 1: row 0 for the units, row
        // 1 for the persons.
        JTable table = component(example.editor.getSettingsPanel(), JTable.class, 0);
        table.setValueAt(units, 0, 1);
        table.setValueAt(persons, 1, 1);
        // Text field 1 takes the base DN; entry appends the same suffix when reading back.
        component(example.editor.getSettingsPanel(), JTextField.class, 1).setText("dc=example,dc=com");
        return example;
    }

    /** Writes a message (the content of its directory root) from a file, as argument MSG. */
    private void write(LDAPAdapterExample example, String content) throws Exception {
        Path file = Files.writeString(dir.resolve("message.xml"), "<directory>" + content + "</directory>");
        example.run(Map.of("MSG", Message.read(file.toFile())));
    }

    /**
     * Gives null when no entry has that DN, which the assertNull checks below rely on.
     */
    private Entry entry(String rdns) throws Exception {
        return server.getEntry(rdns + ",dc=example,dc=com");
    }

    @Test
    void replicateModifiesExistingEntriesAndAddsNewOnes() throws Exception {
        write(writer(OperationType.replicate, OperationType.replicate),
                "<organizationalUnit><ou>Sales</ou><description>Sales and marketing</description>"
                + "<inetOrgPerson><uid>jdoe</uid><mail>jd@example.com</mail></inetOrgPerson>"
                + "<inetOrgPerson><uid>enew</uid><cn>Eve New</cn><sn>New</sn></inetOrgPerson></organizationalUnit>"
                + "<organizationalUnit><ou>Support</ou></organizationalUnit>");
        // Replicate modifies entries that exist: Sales gets its description, and jdoe keeps the cn
        // John Doe it already had, because the message lists only mail.
        assertEquals("Sales and marketing", entry("ou=Sales").getAttributeValue("description"));
        assertEquals("jd@example.com", entry("uid=jdoe,ou=Sales").getAttributeValue("mail"));
        assertEquals("John Doe", entry("uid=jdoe,ou=Sales").getAttributeValue("cn"));
        // enew is added with the element's name as its object class.
        assertTrue(entry("uid=enew,ou=Sales").hasObjectClass("inetOrgPerson"));
        assertEquals("Eve New", entry("uid=enew,ou=Sales").getAttributeValue("cn"));
        assertEquals("Support", entry("ou=Support").getAttributeValue("ou"));
    }

    @Test
    void replicateWritesAllValuesOfARepeatedAttribute() throws Exception {
        write(writer(OperationType.replicate, OperationType.replicate), "<organizationalUnit><ou>Sales</ou>"
                + "<inetOrgPerson><uid>jdoe</uid><mail>j1@example.com</mail><mail>j2@example.com</mail></inetOrgPerson>"
                + "<inetOrgPerson><uid>enew</uid><cn>Eve New</cn><sn>New</sn>"
                + "<mail>e1@example.com</mail><mail>e2@example.com</mail></inetOrgPerson></organizationalUnit>");
        // Each repeated element becomes one value, in message order, both for the existing jdoe
        // and for the new enew.
        assertArrayEquals(new String[] {"j1@example.com", "j2@example.com"},
                entry("uid=jdoe,ou=Sales").getAttributeValues("mail"));
        assertArrayEquals(new String[] {"e1@example.com", "e2@example.com"},
                entry("uid=enew,ou=Sales").getAttributeValues("mail"));
    }

    @Test
    void rowOperationOverridesTheElementsOpWhichDecidesUnderReplicate() throws Exception {
        // The units' row is fixed at modify and the persons' row at replicate, so only the
        // persons' op attributes are followed.
        LDAPAdapterExample example = writer(OperationType.modify, OperationType.replicate);
        write(example, "<organizationalUnit op='delete'><ou>Sales</ou><description>Sales</description>"
                + "<inetOrgPerson op='delete'><uid>asmith</uid></inetOrgPerson></organizationalUnit>"
                + "<organizationalUnit><ou>Engineering</ou>"
                + "<inetOrgPerson op='rename'><uid newName='bob'>bjones</uid></inetOrgPerson>"
                + "<inetOrgPerson op='modify'><uid>cmiller</uid>"
                + "<cn op='replace'>Carol Meyer</cn><mail op='add'>c.meyer@example.com</mail></inetOrgPerson>"
                + "<inetOrgPerson><uid>dwilson</uid><mail op='remove'>david.wilson@example.com</mail>"
                + "</inetOrgPerson></organizationalUnit>");
        // Sales is modified, not deleted, despite op='delete', because the units' row says modify;
        // asmith, under the replicate row, is deleted.
        assertEquals("Sales", entry("ou=Sales").getAttributeValue("description"));
        assertNull(entry("uid=asmith,ou=Sales"));
        // The newName attribute of uid gives the new RDN value: bjones becomes bob, and the
        // renamed entry holds only the new uid.
        assertNull(entry("uid=bjones,ou=Engineering"));
        assertArrayEquals(new String[] {"bob"}, entry("uid=bob,ou=Engineering").getAttributeValues("uid"));
        assertEquals("Carol Meyer", entry("uid=cmiller,ou=Engineering").getAttributeValue("cn"));
        // op='replace' swaps cn, while op='add' appends a second mail after the existing one.
        assertArrayEquals(new String[] {"carol.miller@example.com", "c.meyer@example.com"},
                entry("uid=cmiller,ou=Engineering").getAttributeValues("mail"));
        // op='remove' drops the listed value; dwilson ends with no mail at all.
        assertNull(entry("uid=dwilson,ou=Engineering").getAttributeValue("mail"));

        // With the units' row switched to replicate, the unit's op='rename' now applies, and the
        // nested person is written below the new name Research.
        component(example.editor.getSettingsPanel(), JTable.class, 0).setValueAt(OperationType.replicate, 0, 1);
        write(example, "<organizationalUnit op='rename'><ou newName='Research'>Engineering</ou>"
                + "<inetOrgPerson><uid>bob</uid><mail>bob@example.com</mail></inetOrgPerson></organizationalUnit>");
        assertNull(entry("ou=Engineering"));
        assertEquals("bob@example.com", entry("uid=bob,ou=Research").getAttributeValue("mail"));
    }

    @Test
    void failsOnMissingKeyRenameWithoutNewNameAndExistingEntry() throws Exception {
        LDAPAdapterExample example = writer(OperationType.replicate, OperationType.replicate);
        TechnicalException missing = assertThrows(TechnicalException.class, () -> write(example,
                "<organizationalUnit><ou>Sales</ou><inetOrgPerson><cn>X</cn></inetOrgPerson></organizationalUnit>"));
        // The exception carries the adapter's own text in its cause.
        assertEquals("Missing value of the required attribute uid", missing.getCause().getMessage());
        TechnicalException rename = assertThrows(TechnicalException.class, () -> write(example,
                "<organizationalUnit><ou>Sales</ou><inetOrgPerson op='rename'><uid>jdoe</uid></inetOrgPerson>"
                + "</organizationalUnit>"));
        assertEquals("The rename operation requires a new name", rename.getCause().getMessage());
        TechnicalException exists = assertThrows(TechnicalException.class, () -> write(example,
                "<organizationalUnit op='add'><ou>Sales</ou></organizationalUnit>"));
        assertTrue(exists.getMessage().startsWith("modify error: [LDAP: error code 68"), exists.getMessage());
        assertTrue(example.getRuntime().getState().getLastError().startsWith("javax.naming.NameAlreadyBoundException"));
    }
}
