/*
 * Drives the reader2 editor through EditorDriver against an in-memory directory, bound as jdoe.
 * The tests edit object classes and attributes, build a tree of queries and derive parameters from
 * the variables in filters and the start context. They also apply to the channel configuration,
 * create or update the message type and copy the configuration into a second channel. Each test
 * works the Swing components in the order a user would. It then checks what the components show,
 * the LDAPReaderConfig after apply, or the XML from running the channel.
 */
package emds.epi.impl.adapter.ldap2;

import static emds.epi.impl.adapter.ldap2.EditorDriver.row;
import static emds.epi.impl.adapter.ldap2.EditorDriver.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.MessageType;
import emds.epi.example.TestSupport;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class LDAPReaderEditorTest {
    private InMemoryDirectoryServer server;
    private EditorDriver editor;

    @BeforeEach
    void start() throws Exception {
        server = TestSupport.directory(false);
        editor = new EditorDriver(server, "uid=jdoe,ou=Sales,dc=example,dc=com", "secret");
    }

    @AfterEach
    void stop() {
        server.shutDown(true);
    }

    /**
     * Joins a column's values in sorted order, so the assertions do not depend on row order.
     */
    private static String column(JTable table, int column) {
        return IntStream.range(0, table.getRowCount()).mapToObj(row -> String.valueOf(table.getValueAt(row, column)))
                .sorted().collect(Collectors.joining(" "));
    }

    /**
     * Sorts and joins parameter names; MSG comes first because upper case sorts before lower case.
     */
    private static String names(List<Parameter> parameters) {
        return parameters.stream().map(Parameter::getName).sorted().collect(Collectors.joining(" "));
    }

    @Test
    void editsClassesAndQueriesDerivesParametersAndApplies() throws Exception {
        // The six classes the editor starts with, shown sorted; the config further down keeps an
        // order of its own.
        assertEquals("groupOfNames inetOrgPerson organizationalPerson organizationalUnit person top",
                column(editor.classes, 0));
        editor.click("Add", 0);
        // Row 6 is the row just added after the six existing ones.
        editor.classes.setValueAt("device", 6, 0);
        editor.classes.setValueAt("A device", 6, 1);
        editor.addAttribute("device", "cn");
        editor.addAttribute("device", "serialNumber");
        // Column 3 marks serialNumber, in row 1, as multiple, which isMultiple confirms after the
        // run.
        editor.attributes.setValueAt(true, 1, 3);
        editor.addAttribute("device", "owner");
        // owner, in row 2, is removed with the second Remove button, so device keeps cn and
        // serialNumber.
        editor.attributes.setRowSelectionInterval(2, 2);
        editor.click("Remove", 1);
        editor.selectClass("organizationalPerson");
        // The first Remove button deletes the selected class, so organizationalPerson is missing
        // from the config's classes later on.
        editor.click("Remove", 0);

        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("organizationalUnit", "(ou=$(unit))");
        // One click leaves deref cleared for this query, shown as false below.
        editor.deref.doClick();
        editor.page(10);
        // The groupOfNames query, still selected, is removed again by the third Remove button,
        // which leaves one top-level query.
        editor.addQuery("groupOfNames", null);
        editor.click("Remove", 2);
        // Index 0 puts the person query below the unit query.
        editor.addQuery("inetOrgPerson", "(uid=$(uid))", 0);
        editor.subtree.doClick();
        editor.refAttribute.setSelectedItem("manager");
        // The +1 skips the combo box's first entry, so the class combo lists the classes in the
        // table's order after that entry.
        editor.refClass.setSelectedIndex(editor.selectClass("inetOrgPerson") + 1);
        editor.click("Validate", 0);
        // Validate derives the parameters: MSG, plus unit and uid from the two filters.
        assertEquals("MSG uid unit", column(editor.parameters, 0));

        editor.select(0);
        assertEquals("(ou=$(unit)) false false true 10", editor.query.getText() + " " + editor.subtree.isSelected() + " "
                + editor.deref.isSelected() + " " + editor.paging.isSelected() + " " + editor.pageSize.getValue());
        editor.select(0, 0);
        assertEquals("(uid=$(uid)) true manager inetOrgPerson", editor.query.getText() + " "
                + editor.subtree.isSelected() + " " + editor.refAttribute.getSelectedItem() + " "
                + editor.refClass.getSelectedItem());
        // Column 4 holds a parameter's description; it must survive the next Validate, which adds
        // org from the start context.
        editor.parameters.setValueAt("the unit's name", row(editor.parameters, 0, "unit"), 4);
        editor.startContext.setText("dc=$(org),dc=com");
        editor.click("Validate", 0);
        assertEquals("MSG org uid unit", column(editor.parameters, 0));
        assertEquals("the unit's name", editor.parameters.getValueAt(row(editor.parameters, 0, "unit"), 4));

        // The // step also takes uid elements nested below a person, so two uids come back
        // although the filter names asmith only.
        String xml = editor.run(Map.of("org", "example", "unit", "Sales", "uid", "asmith"));
        assertEquals("asmith jdoe", texts(xml, "/result/organizationalUnit/inetOrgPerson//uid"));
        LDAPReaderConfig config = editor.config();
        // The config keeps classes in its own order, unlike the sorted table, with the new device
        // class last at index 5.
        assertEquals("top person inetOrgPerson organizationalUnit groupOfNames device",
                config.getObjectClasses().stream().map(LDAPClass::getClassName).collect(Collectors.joining(" ")));
        assertEquals("cn serialNumber", config.getObjectClasses().get(5).getAttributes().stream()
                .map(AttributeDefinition::getAttribute).collect(Collectors.joining(" ")));
        assertTrue(config.getObjectClasses().get(5).getAttributes().get(1).isMultiple());
        LocalSearch unit = config.getSearches().get(0);
        LocalSearch person = unit.getChildSearches().get(0);
        // There is one top-level search, since the groupOfNames query was removed, and it holds
        // the settings made in the editor.
        assertEquals("1 (ou=$(unit)) false false 10 (uid=$(uid)) true manager inetOrgPerson",
                config.getSearches().size() + " " + unit.getQueryFilter() + " " + unit.isSubtreeSearch() + " "
                + unit.derefAliases() + " " + unit.getPageSize() + " " + person.getQueryFilter() + " "
                + person.isSubtreeSearch() + " " + person.getReferencingAttribute() + " " + person.getReferencedClass());
        assertEquals("dc=$(org),dc=com", config.getStartContext());
        assertEquals("MSG org uid unit", names(config.getParameters()));
        // The default operation loaded from the scenario carries the same parameters as the
        // config.
        assertEquals("MSG org uid unit",
                names(editor.example.scenario.load(config.getDefaultOperation()).getParameters()));
        assertEquals("ldapUser", config.getUserRef().getName());
    }

    @Test
    void removedQueryIsNoLongerSelected() throws Exception {
        editor.addQuery("organizationalUnit", null);
        editor.addQuery("inetOrgPerson", null, 0);
        // Removing the selected person query clears the tree's selection.
        editor.click("Remove", 2);
        assertNull(editor.tree.getSelectionPath());
        // Add and Remove are pressed once more with nothing selected. Afterwards the unit query
        // has only the child added next, so neither step left a child below it.
        editor.click("Add", 2);
        editor.click("Remove", 2);
        editor.addQuery("inetOrgPerson", null, 0);
        assertEquals(1, editor.tree.getModel().getChildCount(editor.select(0)));
    }

    @Test
    void editsOfAQueryAreKeptWhenItIsDeselected() throws Exception {
        editor.addQuery("organizationalUnit", "(ou=Sales)");
        editor.subtree.doClick();
        // Deselecting must carry the filter and the subtree flag into the query, because apply
        // follows without the query being selected again.
        editor.tree.clearSelection();
        editor.example.editor.apply();
        LocalSearch unit = editor.config().getSearches().get(0);
        assertEquals("(ou=Sales) true", unit.getQueryFilter() + " " + unit.isSubtreeSearch());
    }

    @Test
    void inheritedAttributesAreCopiesAndDnAttributesAreReferences() throws Exception {
        editor.selectClass("inetOrgPerson");
        // Column 4 of description and column 2 of cn are changed for inetOrgPerson only. person,
        // checked next, keeps Description and true, so an inherited attribute is a copy per class.
        editor.attributes.setValueAt("Notes", row(editor.attributes, 0, "description"), 4);
        editor.attributes.setValueAt(false, row(editor.attributes, 0, "cn"), 2);
        editor.selectClass("person");
        assertEquals("Description true", editor.attributes.getValueAt(row(editor.attributes, 0, "description"), 4)
                + " " + editor.attributes.getValueAt(row(editor.attributes, 0, "cn"), 2));

        editor.addQuery("inetOrgPerson", null);
        // The reference combo follows the class of the selected query. It starts with a null
        // entry, then lists seeAlso and manager for inetOrgPerson, and member, owner and seeAlso
        // for groupOfNames.
        assertEquals("null seeAlso manager", IntStream.range(0, editor.refAttribute.getItemCount())
                .mapToObj(i -> String.valueOf(editor.refAttribute.getItemAt(i))).collect(Collectors.joining(" ")));
        editor.addQuery("groupOfNames", null);
        assertEquals("null member owner seeAlso", IntStream.range(0, editor.refAttribute.getItemCount())
                .mapToObj(i -> String.valueOf(editor.refAttribute.getItemAt(i))).collect(Collectors.joining(" ")));
    }

    @Test
    void createsTheTypeOfANewChannelAndUpdatesAnExistingOne() throws Exception {
        editor.addQuery("organizationalUnit", null);
        editor.addQuery("inetOrgPerson", null, 0);
        editor.refAttribute.setSelectedItem("manager");
        editor.refClass.setSelectedIndex(editor.selectClass("person") + 1);
        // No type named reader2 exists yet, so Create type creates one named after the channel.
        editor.click("Create type", 0);
        assertEquals("Message type reader2 successfully created", editor.info.getText());
        MessageType type = (MessageType) editor.example.scenario.lookup(MessageType.class, "reader2");
        XMLElementDef unit = child(type.getContentTree(null), "organizationalUnit");
        assertEquals(new QName("", "result"), type.getMessageTypeRootName());
        // The unit element lists the class's attributes first and the child query's element last.
        assertEquals("objectClass ou description telephoneNumber street postalCode l st seeAlso inetOrgPerson",
                names(unit));
        // The child query's element is optional, and a query's element may repeat without limit.
        assertEquals("true *", child(unit, "inetOrgPerson").isOptional() + " " + unit.getMaxOccurs());
        XMLElementDef ou = child(unit, "ou");
        XMLElementDef phone = child(unit, "telephoneNumber");
        // ou is required and single, while telephoneNumber is optional and repeating.
        assertEquals("false 1 true *", ou.isOptional() + " " + ou.getMaxOccurs() + " " + phone.isOptional() + " "
                + phone.getMaxOccurs());
        XMLElementDef manager = child(child(unit, "inetOrgPerson"), "manager");
        // The reference attribute manager becomes an element with a dn attribute and a child
        // element of the referenced class person, which holds person's attributes.
        assertEquals("[dn] person", manager.getAttributes().keySet() + " " + names(manager));
        assertEquals("objectClass cn sn userPassword telephoneNumber seeAlso description",
                names(child(manager, "person")));

        MessageType directory = (MessageType) editor.example.scenario.lookup(MessageType.class, "directory");
        // Text field 0 names the message type; naming the existing directory type makes Create
        // type update it.
        TestSupport.component(editor.panel, JTextField.class, 0).setText("directory");
        // The person query is removed before apply, so the updated type is built from the unit
        // query alone.
        editor.select(0, 0);
        editor.click("Remove", 2);
        editor.example.editor.apply();
        editor.click("Create type", 0);
        assertEquals("Message type directory successfully updated", editor.info.getText());
        // The update keeps the same MessageType instance and replaces its content tree and root
        // name.
        assertSame(directory, editor.example.scenario.lookup(MessageType.class, "directory"));
        assertEquals("organizationalUnit", names(directory.getContentTree(null)));
        assertEquals(new QName("", "directory"), directory.getMessageTypeRootName());
    }

    /**
     * Casts every child to XMLElementDef, so the tree must hold element definitions only; when no
     * child matches, it fails and lists the names found.
     */
    private static XMLElementDef child(XMLElementDef parent, String name) {
        for (BaseContentDef child : parent.getChildDefs()) {
            if (name.equals(((XMLElementDef) child).getSimpleName())) {
                return (XMLElementDef) child;
            }
        }
        throw new AssertionError("no " + name + " in " + names(parent));
    }

    /**
     * Unlike the other names method, keeps the children's order, which the assertions rely on.
     */
    private static String names(XMLElementDef parent) {
        return parent.getChildDefs().stream().map(child -> ((XMLElementDef) child).getSimpleName())
                .collect(Collectors.joining(" "));
    }

    @Test
    void copiesIntoAChannelWithClassesQueriesAndParametersOfItsOwn() throws Exception {
        editor.startContext.setText("dc=example,dc=com");
        editor.addQuery("organizationalUnit", "(ou=$(unit))");
        editor.addQuery("inetOrgPerson", null, 0);
        editor.example.editor.apply();
        LDAPReaderConfig config = editor.config();
        // copyState runs after apply, so the copy takes the applied state.
        assertTrue(config.supportsCopy());
        LDAPReaderConfig copy = new LDAPReaderConfig("example", 2);
        config.copyState(editor.example.scenario, copy);

        // The original is then changed: attribute row 1 of organizationalUnit, the filter's
        // variable, and a new child query.
        editor.selectClass("organizationalUnit");
        editor.attributes.setValueAt("postalCode", 1, 0);
        editor.select(0);
        editor.query.setText("(ou=$(name))");
        editor.addQuery("groupOfNames", null, 0);
        editor.example.editor.apply();
        // After apply, the original's parameters follow the new filter, with name in place of
        // unit.
        assertEquals("MSG name", names(config.getParameters()));

        // The copy keeps ou in row 1, the old filter, one child search and the old parameters, so
        // later edits to the original do not reach it.
        assertEquals("ou", copy.getObjectClasses().get(4).getAttributes().get(1).getAttribute());
        assertEquals("(ou=$(unit)) 1", copy.getSearches().get(0).getQueryFilter() + " "
                + copy.getSearches().get(0).getChildSearches().size());
        assertEquals("MSG unit", names(copy.getParameters()));
        // A reader on the copy alone: init comes before start, then serveMethod runs with unit
        // filled in.
        LDAPReader reader = new LDAPReader();
        reader.setName(new QName("copy"));
        reader.init(copy);
        reader.start();
        String xml = reader.serveMethod(Map.of("unit", "Engineering"), false).get("MSG").toString();
        // Engineering's people come from the child query; no groupOfNames element appears, since
        // that child was added only to the original.
        assertEquals("Engineering bjones cmiller dwilson", texts(xml, "//ou | //uid"));
        assertFalse(xml.contains("groupOfNames"));
    }
}
