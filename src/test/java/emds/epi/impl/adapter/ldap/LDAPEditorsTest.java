/*
 * Drives the ldap reader and writer editors through their Swing components, applies them, and
 * compares the written configuration and a reopened editor with what was entered. A fresh
 * schema-checking directory is started before each test and shut down after it, so an entry added
 * in one test never reaches another. The validators run on bare channels, where exact ordered
 * messages are expected, and on applied examples, where none are. The last test checks that
 * copyState gives the copy an operation tree of its own.
 */
package emds.epi.impl.adapter.ldap;

import static emds.epi.example.TestSupport.component;
import static emds.epi.example.TestSupport.components;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.example.LDAPAdapterExample;
import emds.epi.example.TestSupport;
import emds.util.type.Parameter;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The editors, the validators and the copy of a writer channel. */
class LDAPEditorsTest {
    private InMemoryDirectoryServer server;

    @BeforeEach
    void startDirectory() throws Exception {
        // The true argument turns on schema checking, which the editors and the reader's tests
        // rely on for class and attribute data.
        server = TestSupport.directory(true);
    }

    @AfterEach
    void stopDirectory() {
        server.shutDown(true);
    }

    /** The cells of a table, row by row. */
    static List<Object> cells(JTable table) {
        // Reads through the table's getValueAt, so the cells come in view order, row by row and
        // left to right.
        List<Object> cells = new ArrayList<Object>();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                cells.add(table.getValueAt(row, column));
            }
        }
        return cells;
    }

    private static Set<String> names(List<Parameter> parameters) {
        // Joins each name and usage pattern, for example "unit INPUT", so one set compares both
        // fields without caring about order.
        return parameters.stream().map(p -> p.getName() + " " + p.getUsagePattern()).collect(Collectors.toSet());
    }

    @Test
    void readerEditorBuildsTheSearchesListsTheVariablesAndWritesTheConfiguration() throws Exception {
        LDAPAdapterExample example = TestSupport.example("reader", server);
        Container panel = example.editor.getSettingsPanel();
        // Table 1 is the searches table, and table 0, used below, is the variables table. Each row
        // holds class, filter and deref flag: two rows for the example type, with the person
        // search written as the unit search's child.
        JTable searches = component(panel, JTable.class, 1);
        assertEquals(List.of("organizationalUnit", "(objectClass=organizationalUnit)", true,
                "inetOrgPerson", "(objectClass=inetOrgPerson)", true), cells(searches));
        // The $(unit) placeholder turns into a variable only once Validate runs, which is why the
        // variables table is checked after the click.
        searches.setValueAt("(&(objectClass=organizationalUnit)(ou=$(unit)))", 0, 1);
        // Column 2 is the deref flag. Clearing it on the person row shows up below as derefAliases
        // false on the unit's child search.
        searches.setValueAt(false, 1, 2);
        components(panel, JButton.class).stream().filter(b -> b.getText().equals("Validate")).findFirst().get()
                .doClick();
        JTable variables = component(panel, JTable.class, 0);
        // Compared as a set, so it does not matter whether unit or MSG comes first.
        assertEquals(Set.of("unit", "MSG"), Set.of(variables.getValueAt(0, 0), variables.getValueAt(1, 0)));
        // On the reader panel, text field 1 is the count limit, combo box 2 the referral policy
        // and text field 2 the start context.
        component(panel, JTextField.class, 1).setText("5");
        component(panel, JComboBox.class, 2).setSelectedItem("throw");
        component(panel, JTextField.class, 2).setText("dc=example,dc=com");
        example.editor.apply();

        LDAPReaderConfig config = (LDAPReaderConfig) example.channel;
        // The message type written is the first MessageType the scenario references, and the
        // message name is the unqualified QName directory.
        assertEquals(example.scenario.getReferences(MessageType.class).get(0), config.getMessageTypeReference());
        assertEquals(new QName("directory"), config.getMessageName());
        LocalSearch unit = config.getSearches().get(0);
        assertEquals("(&(objectClass=organizationalUnit)(ou=$(unit)))", unit.getQueryFilter());
        assertFalse(((LocalSearch) unit.getChildNodes().get(0)).derefAliases());
        assertEquals("dc=example,dc=com", config.getStartContext());
        assertEquals(5, config.getMaxLDAPRecordCount());
        assertEquals("throw", config.getReferralPolicy());
        // The unit variable becomes an input and MSG an output.
        assertEquals(Set.of("unit INPUT", "MSG OUTPUT"), names(config.getParameters()));
        // The scenario's default operation must carry exactly the channel's parameters.
        assertEquals(config.getParameters(), example.scenario.load(config.getDefaultOperation()).getParameters());
        ((JFormattedTextField) component(panel, JTextField.class, 1)).setValue(1000); // shown as 1,000
        example.editor.apply();
        // Setting the value rather than the text means the field shows a grouping separator. The
        // config must still receive the plain number 1000.
        assertEquals(1000, config.getMaxLDAPRecordCount());

        LDAPReaderEditor reopened = new LDAPReaderEditor();
        reopened.open(example.scenario, config, false);
        // An editor opened fresh on the written config must rebuild the same search rows, so apply
        // and open must agree on every cell.
        assertEquals(cells(searches), cells(component(reopened.getSettingsPanel(), JTable.class, 1)));
        assertEquals("dc=example,dc=com", component(reopened.getSettingsPanel(), JTextField.class, 2).getText());
    }

    @Test
    void writerEditorBuildsTheOperationsAndWritesTheConfiguration() throws Exception {
        LDAPAdapterExample example = TestSupport.example("writer", server);
        Container panel = example.editor.getSettingsPanel();
        JTable operations = component(panel, JTable.class, 0);
        // Each class starts with the modify operation. The person row is then set to delete, and
        // that lands on the unit operation's child.
        assertEquals(List.of("organizationalUnit", OperationType.modify, "inetOrgPerson", OperationType.modify),
                cells(operations));
        operations.setValueAt(OperationType.delete, 1, 1);
        component(panel, JTextField.class, 1).setText("dc=example,dc=com");
        example.editor.apply();

        LDAPWriterConfig config = (LDAPWriterConfig) example.channel;
        assertEquals(example.scenario.getReferences(MessageType.class).get(0), config.getMessageTypeReference());
        // The server and user references are the ones the example created, not copies made by the
        // editor.
        assertEquals(example.server, config.getServerReference());
        assertEquals(example.user, config.getUserRef());
        LDAPOperation unit = config.getRootLDAPOperations().get(0);
        assertEquals(OperationType.modify, unit.getOperationType());
        assertEquals(OperationType.delete, ((LDAPOperation) unit.getChildNodes().get(0)).getOperationType());
        assertEquals("dc=example,dc=com", config.getStartContext());

        LDAPWriterEditor reopened = new LDAPWriterEditor();
        reopened.open(example.scenario, config, false);
        assertEquals(cells(operations), cells(component(reopened.getSettingsPanel(), JTable.class, 0)));
    }

    @Test
    void validatorsReportMissingSettingsAsErrorsAndWarnings() throws Exception {
        ProcessScenario scenario = new ProcessScenario();
        ValidationResult reader = new ValidationResult();
        // A channel given only a name and a number lacks every setting. The entries come in a
        // fixed order, and each carries a severity, the text null where a location would be, and
        // the message.
        new LDAPReaderValidator().validateChannel(scenario, new LDAPReaderConfig("s", 1), reader);
        assertEquals(List.of("ERROR null: The adapter's name is not specified", "ERROR null: no LDAP server selected",
                "WARNING null: no user selected", "ERROR null: no message type selected",
                "ERROR null: no LDAP query defined", "WARNING null: missing start context"), reader.getEntries());
        ValidationResult writer = new ValidationResult();
        new LDAPWriterValidator().validateChannel(scenario, new LDAPWriterConfig("s", 1), writer);
        assertEquals(List.of("ERROR null: The adapter's name is not specified", "ERROR null: no LDAP server selected",
                "WARNING null: no user selected", "ERROR null: no message type selected",
                "ERROR null: no LDAP operation defined", "WARNING null: missing start context"), writer.getEntries());

        // After setup the examples lack only a start context, so filling it must leave no entries.
        // That field is text field 2 on the reader and text field 1 on the writer.
        for (String kind : List.of("reader", "writer")) {
            LDAPAdapterExample example = TestSupport.example(kind, server);
            component(example.editor.getSettingsPanel(), JTextField.class, kind.equals("reader") ? 2 : 1)
                    .setText("dc=example,dc=com");
            example.editor.apply();
            ValidationResult result = new ValidationResult();
            (kind.equals("reader") ? new LDAPReaderValidator() : new LDAPWriterValidator())
                    .validateChannel(example.scenario, example.channel, result);
            assertEquals(List.of(), result.getEntries());
        }
    }

    @Test
    void copyOfAWriterChannelHasItsOwnOperations() throws Exception {
        LDAPAdapterExample example = TestSupport.example("writer", server);
        example.editor.apply();
        LDAPWriterConfig original = (LDAPWriterConfig) example.channel;
        // A new empty channel that receives the state.
        LDAPWriterConfig copy = new LDAPWriterConfig("example", 2);
        assertTrue(original.supportsCopy());
        original.copyState(example.scenario, copy);
        assertEquals(original.getServerReference(), copy.getServerReference());
        LDAPOperation unit = copy.getRootLDAPOperations().get(0);
        // Changes both levels of the copy's tree. The original keeping modify at both levels shows
        // the copy holds its own operation objects.
        unit.setOperationType(OperationType.add);
        ((LDAPOperation) unit.getChildNodes().get(0)).setOperationType(OperationType.delete);
        LDAPOperation originalUnit = original.getRootLDAPOperations().get(0);
        assertEquals(OperationType.modify, originalUnit.getOperationType());
        assertEquals(OperationType.modify, ((LDAPOperation) originalUnit.getChildNodes().get(0)).getOperationType());
    }
}
