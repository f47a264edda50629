/*
 * Runs the ldap reader example against an in-memory directory and checks the XML message it
 * builds: filter variables, the case of attribute ids, deref per search, count limit, referral
 * policy and adapter state. Each test gets its own directory, whose interceptor appends every
 * search request's dereference policy to derefs. The reader helper sets the person filter to
 * uid=$(who) and the base. read strips the XML declaration and the whitespace between tags, so a
 * whole message compares as one string.
 */
package emds.epi.impl.adapter.ldap;

import static emds.epi.example.TestSupport.component;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.example.LDAPAdapterExample;
import emds.epi.example.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DereferencePolicy;

class LDAPReaderTest {
    private InMemoryDirectoryServer server;
    /**
     * A CopyOnWriteArrayList, because the directory's interceptor appends from its own request
     * threads while the test thread reads.
     */
    private final List<DereferencePolicy> derefs = new CopyOnWriteArrayList<DereferencePolicy>();

    @BeforeEach
    void startDirectory() throws Exception {
        server = TestSupport.directory(true, derefs);
    }

    @AfterEach
    void stopDirectory() {
        server.shutDown(true);
    }

    /** The example's reader: the person search filtered by uid=$(who), under dc=example,dc=com. */
    private LDAPAdapterExample reader() throws Exception {
        LDAPAdapterExample example = TestSupport.example("reader", server);
        // Row 1, column 1 is the person search's filter.
        component(example.editor.getSettingsPanel(), JTable.class, 1)
                .setValueAt("(&(objectClass=inetOrgPerson)(uid=$(who)))", 1, 1);
        startContext(example, "dc=example,dc=com");
        return example;
    }

    private static void startContext(LDAPAdapterExample example, String dn) {
        // Text field 2 is the reader panel's start context.
        component(example.editor.getSettingsPanel(), JTextField.class, 2).setText(dn);
    }

    /** The message's XML without declaration and indentation. */
    private static String read(LDAPAdapterExample example, Map<String, Object> arguments) throws Exception {
        // Example: "<?xml …?><directory>\n  <a/>" becomes "<directory><a/>". Only whitespace
        // between tags is removed; text inside an element stays.
        return ((Message) example.run(arguments).get("MSG")).toString().replaceFirst("<\\?xml[^>]*>", "")
                .replaceAll(">\\s+<", "><").trim();
    }

    @Test
    void readsTheUnitsWithThePersonsTheFilterSelects() throws Exception {
        // All three units come back, but only Sales holds a person, because uid=jdoe selects just
        // one entry.
        assertEquals("<directory>"
                + "<organizationalUnit><ou>Engineering</ou><description>Engineering department</description>"
                + "</organizationalUnit>"
                + "<organizationalUnit><ou>Groups</ou><description>Groups of people</description></organizationalUnit>"
                + "<organizationalUnit><ou>Sales</ou><description>Sales department</description>"
                + "<inetOrgPerson><uid>jdoe</uid><cn>John Doe</cn><sn>Doe</sn><mail>john.doe@example.com</mail>"
                + "</inetOrgPerson></organizationalUnit></directory>", read(reader(), Map.of("who", "jdoe")));
    }

    @Test
    void readsAttributesWhoseIdsTheServerWritesInAnotherCase() throws Exception {
        // The attribute ids are given in upper case. The message still uses the lower-case names,
        // so the reader must match ids regardless of case.
        server.add("dn: uid=mcase,ou=Sales,dc=example,dc=com", "objectClass: inetOrgPerson", "UID: mcase",
                "CN: Max Case", "SN: Case", "MAIL: max@example.com");
        String xml = read(reader(), Map.of("who", "mcase"));
        assertTrue(xml.contains("<inetOrgPerson><uid>mcase</uid><cn>Max Case</cn><sn>Case</sn>"
                + "<mail>max@example.com</mail></inetOrgPerson>"), xml);
    }

    @Test
    void escapesTheFilterValueFailsOnAVariableWithoutArgumentAndFillsAdjacentOnes() throws Exception {
        LDAPAdapterExample example = reader();
        // The asterisk is escaped rather than used as a wildcard, so no person matches and only
        // the units come back.
        String units = read(example, Map.of("who", "*"));
        assertTrue(units.contains("<ou>Sales</ou>"), units);
        assertFalse(units.contains("inetOrgPerson"), units);
        // Running without a value for who fails, and the exception message names the variable.
        TechnicalException unknown = assertThrows(TechnicalException.class, () -> example.run(Map.of()));
        assertEquals("Unknown variable who", unknown.getMessage());
        component(example.editor.getSettingsPanel(), JTable.class, 1)
                .setValueAt("(&(objectClass=inetOrgPerson)(uid=$(a)$(b)))", 1, 1);
        String both = read(example, Map.of("a", "jd", "b", "oe"));
        assertTrue(both.contains("<uid>jdoe</uid>"), both);
    }

    @Test
    void eachSearchCarriesTheDerefSettingOfItsQuery() throws Exception {
        LDAPAdapterExample example = reader();
        component(example.editor.getSettingsPanel(), JTable.class, 1).setValueAt(false, 1, 2);
        read(example, Map.of("who", "jdoe"));
        // The unit search runs once with ALWAYS. The person search, its deref now cleared, then
        // runs once under each of the three units found, giving three NEVER, four searches in all.
        assertEquals("[ALWAYS, NEVER, NEVER, NEVER]", derefs.toString());
    }

    @Test
    void passesCountLimitAndReferralPolicyToJndi() throws Exception {
        // A referral entry under the base that points back at this same server's Engineering unit.
        server.add("dn: ou=Remote,dc=example,dc=com", "objectClass: referral", "objectClass: extensibleObject",
                "ou: Remote", "ref: ldap://127.0.0.1:" + server.getListenPort() + "/ou=Engineering,dc=example,dc=com");
        LDAPAdapterExample example = reader();
        // With the default policy, the referral does not break the read.
        assertTrue(read(example, Map.of("who", "jdoe")).contains("<uid>jdoe</uid>"));
        JTextField countLimit = component(example.editor.getSettingsPanel(), JTextField.class, 1);
        // A count limit of 2 returns only the first two units, so the search never reaches Sales
        // and its person.
        countLimit.setText("2");
        assertEquals("<directory><organizationalUnit><ou>Engineering</ou><description>Engineering department"
                + "</description></organizationalUnit><organizationalUnit><ou>Groups</ou><description>Groups of people"
                + "</description></organizationalUnit></directory>", read(example, Map.of("who", "jdoe")));
        // 0 lifts the limit again before the referral check.
        countLimit.setText("0");
        JComboBox<?> referralPolicy = component(example.editor.getSettingsPanel(), JComboBox.class, 2);
        referralPolicy.setSelectedItem("throw");
        TechnicalException referral = assertThrows(TechnicalException.class, () -> example.run(Map.of("who", "jdoe")));
        // The throw policy makes the run fail, and the exception message is the one asserted here.
        assertEquals("Continuation Reference", referral.getMessage());
        // An empty selection brings back the default handling, and the read succeeds again.
        referralPolicy.setSelectedItem("");
        assertTrue(read(example, Map.of("who", "jdoe")).contains("<uid>jdoe</uid>"));
    }

    @Test
    void reportsRunningStartTimeAndLastErrorUntilResetOrStopped() throws Exception {
        // serveMethod on a reader that was never started fails at once.
        TechnicalException notRunning = assertThrows(TechnicalException.class,
                () -> new LDAPReader().serveMethod(Map.of(), false));
        assertEquals("The LDAP channel is currently not running", notRunning.getMessage());

        LDAPAdapterExample example = reader();
        read(example, Map.of("who", "jdoe"));
        OutboundChannel runtime = example.getRuntime();
        AdapterState state = runtime.getState();
        // The state is 1 while running and 0 after stop. The first detail row is labelled
        // Starttime.
        assertEquals(1, state.getAdapterState());
        assertEquals("Starttime", state.getDetailInfo().get(0)[1]);
        assertNull(state.getLastError());
        // A base that does not exist makes the next run fail, and the JNDI exception is recorded
        // as the last error.
        startContext(example, "ou=Nowhere,dc=example,dc=com");
        assertThrows(TechnicalException.class, () -> example.run(Map.of("who", "jdoe")));
        assertTrue(runtime.getState().getLastError().startsWith("javax.naming.NameNotFoundException"));
        // resetAdapterState clears the last error without stopping the channel.
        runtime.resetAdapterState();
        assertNull(runtime.getState().getLastError());
        runtime.stop();
        assertEquals(0, runtime.getState().getAdapterState());
    }
}
