package emds.epi.impl.adapter.ldap2;

import static emds.epi.example.TestSupport.component;
import static emds.epi.example.TestSupport.components;

import emds.epi.example.LDAPAdapterExample;
import emds.epi.example.TestSupport;

import java.awt.Container;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** Opens the example's reader2 editor on a directory and drives it through its components, as a designer does. */
final class EditorDriver {
    /**
     * Components are looked up by type and position in the settings panel, so reordering the
     * panel's components shifts these indexes.
     */
    final LDAPAdapterExample example;
    final Container panel;
    final JTable parameters, classes, attributes;
    final JTree tree;
    final JTextField startContext, query, info;
    final JFormattedTextField pageSize;
    final JCheckBox subtree, deref, paging;
    final JComboBox<?> refAttribute, refClass;

    EditorDriver(InMemoryDirectoryServer server, String user, String password) throws Exception {
        // user and password may be null, as the reader tests pass them.
        example = new LDAPAdapterExample("reader2", TestSupport.ldapData(server), user, password);
        panel = example.editor.getSettingsPanel();
        parameters = component(panel, JTable.class, 0);
        classes = component(panel, JTable.class, 1);
        attributes = component(panel, JTable.class, 2);
        tree = component(panel, JTree.class, 0);
        startContext = component(panel, JTextField.class, 2);
        query = component(panel, JTextField.class, 4);
        // The sixth text field must be a JFormattedTextField, or this cast fails.
        pageSize = (JFormattedTextField) component(panel, JTextField.class, 5);
        info = component(panel, JTextField.class, 6);
        subtree = component(panel, JCheckBox.class, 1);
        deref = component(panel, JCheckBox.class, 2);
        paging = component(panel, JCheckBox.class, 3);
        refAttribute = component(panel, JComboBox.class, 3);
        refClass = component(panel, JComboBox.class, 4);
    }

    LDAPReaderConfig config() {
        return (LDAPReaderConfig) example.channel;
    }

    /** Presses the n-th button (from 0) with this text: Add and Remove are there for classes, attributes, queries. */
    void click(String text, int n) {
        // Throws NoSuchElementException when fewer than n + 1 buttons carry this text.
        components(panel, JButton.class).stream().filter(b -> text.equals(b.getText())).skip(n).findFirst()
                .orElseThrow().doClick();
    }

    /** Selects the class of this name in the classes table and returns its row. */
    int selectClass(String name) {
        int row = row(classes, 0, name);
        classes.setRowSelectionInterval(row, row);
        return row;
    }

    /** Selects the query reached by these child indexes from the root (none: the root). */
    Object select(int... indexes) {
        // Indexes count from the root, so an empty array selects the root itself.
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (int index : indexes) {
            path = path.pathByAddingChild(tree.getModel().getChild(path.getLastPathComponent(), index));
        }
        tree.setSelectionPath(path);
        return path.getLastPathComponent();
    }

    /** Adds a query of the class below the query reached by the indexes, selects it and sets its filter. */
    void addQuery(String className, String filter, int... parent) {
        // The class is selected first because the added query takes the class selected in the
        // classes table.
        selectClass(className);
        Object node = select(parent);
        click("Add", 2);
        int[] path = Arrays.copyOf(parent, parent.length + 1);
        // The new query is taken to be the parent's last child. Example: for parent {0} with one
        // child afterwards, the path is {0, 0}.
        path[parent.length] = tree.getModel().getChildCount(node) - 1;
        select(path);
        // null keeps whatever filter the new query starts with.
        if (filter != null) {
            query.setText(filter);
        }
    }

    /** Adds an attribute at the end of a class's attributes and names it. */
    void addAttribute(String className, String name) {
        selectClass(className);
        // The next line names the last row, so no attribute row may stay selected when Add is
        // pressed.
        attributes.clearSelection();
        click("Add", 1);
        attributes.setValueAt(name, attributes.getRowCount() - 1, 0);
    }

    /** The row of a value in a column of a table. */
    static int row(JTable table, int column, Object value) {
        // Returns the first match. A missing value fails the test with that value named.
        for (int row = 0; row < table.getRowCount(); row++) {
            if (value.equals(table.getValueAt(row, column))) {
                return row;
            }
        }
        throw new AssertionError("no " + value);
    }

    /** Sets the editor's page size of the selected query. */
    void page(int size) {
        // doClick toggles, so calling this twice for the same query switches paging off again.
        paging.doClick();
        pageSize.setValue(size);
    }

    String run(Map<String, Object> arguments) throws Exception {
        // The reader's output message comes back under MSG, as text.
        return example.run(arguments).get("MSG").toString();
    }

    /** The texts of the nodes an XPath finds in an XML text (namespaces ignored), separated by blanks. */
    static String texts(String xml, String xpath) throws Exception {
        // The default DocumentBuilderFactory is not namespace aware, so plain names in the XPath
        // also match elements in a default namespace such as urn:example:groups.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, DocumentBuilderFactory
                .newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))), XPathConstants.NODESET);
        StringJoiner texts = new StringJoiner(" ");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Each text is trimmed. An element with children yields all its descendants' text.
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts.toString();
    }
}
