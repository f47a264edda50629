/*
 * Runs the reader2 channel, set up through EditorDriver without user or password, against an
 * in-memory directory, and checks the returned XML with XPath. The tests cover nested queries, a
 * record limit, paging and references resolved to entries of another class. They also cover the
 * deref and referral settings passed to JNDI, variables in filters and attribute options, and DN
 * and binary values. Each test builds its queries from scratch on a fresh server.
 */
package emds.epi.impl.adapter.ldap2;

import static emds.epi.impl.adapter.ldap2.EditorDriver.row;
import static emds.epi.impl.adapter.ldap2.EditorDriver.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.example.TestSupport;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

class LDAPReaderTest {
    private InMemoryDirectoryServer server;
    private EditorDriver editor;
    /**
     * Handed to the directory in start and read by the deref test, which expects one policy for
     * each search the server receives.
     */
    private final List<DereferencePolicy> derefs = new CopyOnWriteArrayList<DereferencePolicy>();

    @BeforeEach
    void start() throws Exception {
        server = TestSupport.directory(false, derefs);
        editor = new EditorDriver(server, null, null);
    }

    @AfterEach
    void stop() {
        server.shutDown(true);
    }

    @Test
    void readsTheUnitsWithTheirPeople() throws Exception {
        // The attribute is given as UID in upper case, yet the output shows it under uid, because
        // LDAP attribute names do not depend on case.
        server.add("dn: uid=mcase,ou=Sales,dc=example,dc=com", "objectClass: inetOrgPerson", "UID: mcase",
                "cn: Max Case", "sn: Case", "title: Tester");
        editor.startContext.setText("dc=$(org),dc=com");
        editor.addQuery("organizationalUnit", null);
        // Only people with a title are read below each unit.
        editor.addQuery("inetOrgPerson", "(title=*)", 0);

        String xml = editor.run(Map.of("org", "example"));
        assertEquals("Engineering Groups Sales", texts(xml, "/result/organizationalUnit/ou"));
        assertEquals("bjones jdoe mcase", texts(xml, "/result/organizationalUnit/inetOrgPerson/uid"));
        assertEquals("Sales department", texts(xml, "/result/organizationalUnit[inetOrgPerson/uid='jdoe']/description"));

        // Checkbox 0 turns on the maximum record count, and text field 1 sets it to 2. Only
        // Engineering and Groups come back, so bjones is the only one of the three people left.
        TestSupport.component(editor.panel, JCheckBox.class, 0).doClick(); // the maximum record count
        ((JFormattedTextField) TestSupport.component(editor.panel, JTextField.class, 1)).setValue(2);
        xml = editor.run(Map.of("org", "example"));
        assertEquals("Engineering Groups", texts(xml, "/result/organizationalUnit/ou"));
        assertEquals("bjones", texts(xml, "/result/organizationalUnit/inetOrgPerson/uid"));
    }

    @Test
    void readsEveryPageAroundChildSearchesAndResolvedReferences() throws Exception {
        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("organizationalUnit", null);
        // Page size 2 with three units: all three appear, so the reader fetches every page.
        editor.page(2);
        editor.addQuery("top", "(uid=*)", 0); // a child class without the units' attributes
        editor.addQuery("inetOrgPerson", "(manager=*)");
        editor.subtree.doClick();
        editor.page(2);
        editor.refAttribute.setSelectedItem("manager");
        editor.refClass.setSelectedIndex(editor.selectClass("inetOrgPerson") + 1);

        String xml = editor.run(Map.of());
        assertEquals("Engineering Groups Sales", texts(xml, "/result/organizationalUnit/ou"));
        assertEquals("Sales department", texts(xml, "/result/organizationalUnit[3]/description"));
        // Five entries with uid appear below the units, each as a top element whose objectClass
        // values include inetOrgPerson.
        assertEquals(5, texts(xml, "/result/organizationalUnit/top/objectClass[.='inetOrgPerson']").split(" ").length);
        // Three people have a manager, more than the page size of 2, and are read at top level
        // with a subtree search.
        assertEquals("cmiller dwilson asmith", texts(xml, "/result/inetOrgPerson/uid"));
        // Each manager DN is resolved to an inetOrgPerson element, in the order of the people
        // above: cmiller and dwilson both give bjones, asmith gives jdoe.
        assertEquals("bjones bjones jdoe", texts(xml, "/result/inetOrgPerson/manager/inetOrgPerson/uid"));
    }

    @Test
    void passesEachQuerysDerefAndTheEmptyReferralPolicyToJndi() throws Exception {
        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("organizationalUnit", null);
        editor.deref.doClick();
        editor.addQuery("inetOrgPerson", "(uid=jdoe)", 0);
        // Combo box 2 gets the empty referral policy.
        TestSupport.component(editor.panel, JComboBox.class, 2).setSelectedItem("");

        assertEquals("jdoe", texts(editor.run(Map.of()), "//uid"));
        // Four searches reach the server: NEVER for the unit query with deref cleared, then ALWAYS
        // for the person query once below each of the three units.
        assertEquals("[NEVER, ALWAYS, ALWAYS, ALWAYS]", derefs.toString());
    }

    @Test
    void fillsVariablesIntoFilterAndAttributeOptionsAndFailsOnAMissingOne() throws Exception {
        server.modify("ou=Sales,dc=example,dc=com",
                new Modification(ModificationType.ADD, "description;lang-de", "Vertrieb"));
        editor.selectClass("organizationalUnit");
        // An attribute name with an option may hold a variable; $(lang) with lang=de reads
        // description;lang-de.
        editor.attributes.setValueAt("description;lang-$(lang)", row(editor.attributes, 0, "description"), 0);
        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("organizationalUnit", "(ou=$(unit))");

        String xml = editor.run(Map.of("unit", "Sales", "lang", "de"));
        // The description element holds only the value that carries the option.
        assertEquals("Sales Vertrieb", texts(xml, "/result/organizationalUnit/ou | /result/organizationalUnit/description"));
        EpiBaseException missing = assertThrows(EpiBaseException.class, () -> editor.run(Map.of("unit", "Sales")));
        // Without lang, the run fails and names the unknown variable.
        assertEquals("Unknown variable lang", missing.getMessage());
    }

    @Test
    void writesDnsAndBinaryValuesBelowTheConfiguredRoot() throws Exception {
        // Binary values are added to jdoe directly on the server.
        server.modify("uid=jdoe,ou=Sales,dc=example,dc=com",
                new Modification(ModificationType.ADD, "objectGUID", Base64.getDecoder().decode("SgxdC0MvTE6aHnw9Xm+KkA==")),
                new Modification(ModificationType.ADD, "objectSid",
                        Base64.getDecoder().decode("AQUAAAAAAAUVAAAAx/f+13x3VciUWs4B9AEAAA==")));
        // dn, added as an attribute name, writes each entry's DN as an element.
        editor.addAttribute("groupOfNames", "dn");
        editor.addAttribute("inetOrgPerson", "dn");
        editor.addAttribute("inetOrgPerson", "objectGUID");
        editor.addAttribute("inetOrgPerson", "objectSid");
        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("groupOfNames", null);
        editor.subtree.doClick();
        editor.refAttribute.setSelectedItem("member");
        editor.refClass.setSelectedIndex(editor.selectClass("inetOrgPerson") + 1);
        // A namespaced message name becomes the root element with that namespace as its default.
        editor.config().setMessageName(new QName("urn:example:groups", "groups"));

        String xml = editor.run(Map.of());
        assertTrue(xml.contains("<groups xmlns=\"urn:example:groups\">"), xml);
        // texts parses without namespace awareness, so unprefixed paths still match below the
        // namespaced root.
        assertEquals("cn=Admins,ou=Groups,dc=example,dc=com", texts(xml, "/groups/groupOfNames/dn"));
        // The member values appear as dn attributes of member elements, one for each referenced
        // entry.
        assertEquals("uid=jdoe,ou=Sales,dc=example,dc=com uid=bjones,ou=Engineering,dc=example,dc=com",
                texts(xml, "/groups/groupOfNames/member/@dn"));
        // For the first member, jdoe: dn is written in full, userPassword as encoded text,
        // objectGUID in braces and objectSid in S-1- form.
        assertEquals("uid=jdoe,ou=Sales,dc=example,dc=com c2VjcmV0 {0b5d0c4a-2f43-4e4c-9a1e-7c3d5e6f8a90} "
                + "S-1-5-21-3623811015-3361044348-30300820-500", texts(xml, "/groups/groupOfNames/member[1]/inetOrgPerson/"
                + "*[name()='dn' or name()='userPassword' or name()='objectGUID' or name()='objectSid']"));
    }
}
