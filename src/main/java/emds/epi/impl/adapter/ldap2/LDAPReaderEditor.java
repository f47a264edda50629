/*
 * Builds and drives a Swing editor for an LDAP reading channel: a settings area (server, user,
 * count limit, referral policy, start context, parameters, and object classes with their
 * attributes) sits above a query tree with fields for the selected search. readChannelState copies
 * the channel config into the widgets. writeChannelState copies them back after validate has
 * rebuilt the parameter list from the variables found in the queries, the start context and the
 * attribute patterns. Edits to the selected search stay in the form until storeChangedQuery writes
 * them into its LocalSearch, which happens on every tree selection change, validation, type
 * creation and save. The object class selected in the classes table fills the attributes table and
 * is the class used when a node is added to the query tree.
 */
package emds.epi.impl.adapter.ldap2;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import soffico.ui.editorbase.EditorFrame;

/**
 * Receives the action events of its own buttons and the selection events of the query tree, and
 * dispatches them by event source.
 */
public class LDAPReaderEditor extends LDAPChannelEditor implements ActionListener, TreeSelectionListener {

	/**
	 * Choices for the referral policy box; the empty first entry allows no policy to be chosen.
	 * readChannelState selects the config value and writeChannelState stores the selected item
	 * unchanged.
	 */
	static String[] referralPolicies =  {"", "follow", "throw", "ignore"};	
	
	private JComboBox referralPolicyBox;	
	private JCheckBox  limitQueryBox;
	private JFormattedTextField countLimitField;
	private JTextField startContextField;
	/**
	 * Search list taken from the config; the same list is handed to the query tree model and later
	 * written back with setSearches.
	 */
	private List<LocalSearch> searches;

	// the associated variables
	private Component variablesPanel;
	/**
	 * Parameters table model; validate replaces its whole content, and writeChannelState saves it
	 * to the config.
	 */
	private LDAPParameters tableModel;
	/**
	 * Also serves as the model of refTypeComboBox, so the referenced-type choices are exactly the
	 * object classes in this table.
	 */
	private ObjectClassesModel classesTableModel;
	private JTable classesTable;
	private JScrollPane classesScrollPanel;
	private JButton addClsButton, removeClsButton, importClsButton;
	// object class selected in the table view
	private LDAPClass selectedLDAPClass;
	// attributes of the object class
	private AttributesModel attributesTableModel;
	private JTable attributesTable;
	private JScrollPane attributesScrollPanel;
	private JButton addAttrButton, removeAttrButton;

	private QueryTreeModel queryTreeModel;
	private JTree queryTree;
	private JScrollPane queryTreeScrollPanel;
	private JButton    validateButton;
	private JButton addTreeNodeButton, removeTreeNodeButton;	
	private JButton createTypeButton;	
	private JTextField objectTypeField,queryField ;
	private JCheckBox  derefCheckBox, searchSubtreeCheckBox;
	private JComboBox  refTypeComboBox;
	/**
	 * Rebuilt on each query selection: a null entry first, then the names of the selected class's
	 * attributes that have a reference type.
	 */
	private DefaultComboBoxModel refAttrModel;
	private JComboBox  refAttrNameBox;
	private JCheckBox  usePagingBox;
	private JFormattedTextField pagedQueryField;
	
	// the panel with all texfields etc
	private JPanel settingsPanel;
	// the panel holds query trees
	private JPanel queryTreePanel;
	/**
	 * Returned by getSettingsPanel; layoutComponents puts the settings panel on top and the query
	 * panel below.
	 */
	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	
	/**
	 * Search whose values the query form currently shows, or null when the selected tree node is
	 * not a LocalSearch or nothing is selected.
	 */
	private LocalSearch selectedQuery = null;

	public LDAPReaderEditor() {
	
	}

	/**
	 * Creates the widgets and wires their listeners; layoutComponents later places these same
	 * fields, so it expects them to exist.
	 */
	protected void createComponents() {
		super.createComponents();
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		
		limitQueryBox = new JCheckBox();
		countLimitField = new JFormattedTextField(numberFormat);
		// Checking the limit box makes the count field editable and, if it is empty or 0, presets
		// 100. Unchecking only makes it read-only and keeps the value, but writeChannelState then
		// stores 0.
		limitQueryBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				boolean enabled = limitQueryBox.isSelected();
				countLimitField.setEditable(enabled);
				if (enabled) {
					Number commitMaxCount =(Number)countLimitField.getValue();
					if (commitMaxCount == null 
					|| commitMaxCount.intValue() == 0 ) {
						countLimitField.setValue(100);
					}					
				}
			}
		} );


		referralPolicyBox = new JComboBox(referralPolicies);
		startContextField = new JTextField();
		startContextField.setToolTipText(LocalizedStringRepository.get("description.example_ldap_hierarchy_level"));
		// The parameters panel is built once around this model, so later setProperties calls
		// update the same panel.
		tableModel = new LDAPParameters();
		variablesPanel = makeParametersPanel(tableModel);
		
		
		classesTableModel = new ObjectClassesModel();
		classesTable      = new JTable(this.classesTableModel);
		classesScrollPanel = new JScrollPane(classesTable);
		classesScrollPanel.setPreferredSize(new Dimension(300,80));
		
		addClsButton    = new JButton(LocalizedStringRepository.get("container.add"));
		removeClsButton = new JButton(LocalizedStringRepository.get("container.remove"));
		importClsButton = new JButton(LocalizedStringRepository.get("container.import"));
		importClsButton.addActionListener(this);
		addClsButton.addActionListener(this);
		removeClsButton.addActionListener(this);

		attributesTableModel = new AttributesModel();
		attributesTable      = new JTable(attributesTableModel);
		// Columns are taken by position 0 to 4, so the attributes model must offer at least five
		// columns in this order.
		TableColumnModel columnModel = attributesTable.getColumnModel();
		TableColumn nameColumn   = columnModel.getColumn(0);
		TableColumn syntaxColumn = columnModel.getColumn(1);
		TableColumn requColumn   = columnModel.getColumn(2);
		TableColumn multColumn   = columnModel.getColumn(3);
		TableColumn descColumn   = columnModel.getColumn(4);
		
		nameColumn.setPreferredWidth(90);

		// Limit column width to minimum and maximum values
		syntaxColumn.setMinWidth(30);
		syntaxColumn.setPreferredWidth(90);
		syntaxColumn.setMaxWidth(120);

		// Fix column width
		
		int requWidth = requColumn.getPreferredWidth();
		requColumn.setMaxWidth(requWidth);
		requColumn.setResizable(false);
		
		multColumn.setMaxWidth(requWidth * 4/5);
		multColumn.setResizable(false);
		
		
		descColumn.setPreferredWidth(150);
		
		attributesScrollPanel = new JScrollPane(attributesTable);
		attributesScrollPanel.setPreferredSize(new Dimension(400,80));
		addAttrButton    = new JButton(LocalizedStringRepository.get("container.add"));
		removeAttrButton = new JButton(LocalizedStringRepository.get("container.remove"));
		
		addAttrButton.addActionListener(this);
		removeAttrButton.addActionListener(this);

		ListSelectionModel classSelectionModel = classesTable.getSelectionModel();
		classSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With single selection, getMaxSelectionIndex is the selected row or -1. Adjusting events
		// are skipped so the attributes table is refilled only once per selection change.
		classSelectionModel.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return;
				int selectedIndex = classSelectionModel.getMaxSelectionIndex();
				boolean selected = (selectedIndex >= 0);
				if (selected) {
					selectedLDAPClass = classesTableModel.getObjectClass(selectedIndex);
					// setBlockModified(true) and setBlockModified(false) on listenerAdapter
					// bracket the refill of the attributes table. Deselecting clears
					// selectedLDAPClass but leaves the previous class's attributes on view.
					listenerAdapter.setBlockModified(true);
					attributesTableModel.setObjectClass(selectedLDAPClass);
					listenerAdapter.setBlockModified(false);
				} else {
					selectedLDAPClass = null;
				}
			} 
			
		} );


		// Single tree selection lets valueChanged read one path per event; this editor is the
		// listener.
		queryTreeModel  = new QueryTreeModel();
		queryTree       = new JTree(queryTreeModel);
		queryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		queryTreeScrollPanel = new JScrollPane(queryTree);
		queryTreeScrollPanel.setPreferredSize(new Dimension(300,60));
		
		queryTree.addTreeSelectionListener(this);
		
		
		validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
		validateButton.addActionListener(this);

		
		createTypeButton = new JButton(LocalizedStringRepository.get("container.create_type"));
		createTypeButton.addActionListener(this);
		
		addTreeNodeButton = new JButton(LocalizedStringRepository.get("container.add"));
		addTreeNodeButton.addActionListener(this);
		removeTreeNodeButton = new JButton(LocalizedStringRepository.get("container.remove"));
		removeTreeNodeButton.addActionListener(this);
		
		objectTypeField        = new JTextField();
		queryField      = new JTextField();
		searchSubtreeCheckBox = new JCheckBox();
		derefCheckBox         = new JCheckBox();
		// Uses the classes table model directly as its combo model, so adding or removing a class
		// also changes these choices.
		refTypeComboBox        = new JComboBox(classesTableModel);
		refAttrModel          = new DefaultComboBoxModel();
		refAttrNameBox        = new JComboBox(refAttrModel);
		usePagingBox          = new JCheckBox();
		pagedQueryField = new JFormattedTextField(numberFormat);
		
		// Works like the count limit toggle; the default page size is 500 when the field is empty
		// or 0.
		usePagingBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				boolean enabled = usePagingBox.isSelected();
				pagedQueryField.setEditable(enabled);
				if (enabled) {
					Number pageSize = (Number)pagedQueryField.getValue();
					if (pageSize == null
					|| pageSize.intValue() == 0) {
						pagedQueryField.setValue(500);
					}
					
				} 
			}
		});
		
		
	}

	/**
	 * Lays out the two panels with TableLayout, where cells are given as "col,row" or "col1,row1,
	 * col2,row2". headerPanel, serverConnection, userBox and infoField are inherited fields.
	 */
	protected void layoutComponents() {
		super.layoutComponents();
		DefaultComponentFactory formsCompFactory = DefaultComponentFactory.getInstance();

		// layout settings panel
        double cols1[] = { 6.0, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, 4.0  };
        // Rows: margin, header, server/user, limit/referral, start context, separator, parameters,
        // separator, FILL row for the class and attribute tables, button bars, margin.
        double rows1[] = { 4.0,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.FILL,
        		TableLayout.PREFERRED,
        		4.0  };
        TableLayout tableLayout = new TableLayout(cols1, rows1);
        tableLayout.setHGap(4);
        tableLayout.setVGap(4);
		settingsPanel = new JPanel(tableLayout);

		// The header spans all columns 0 to 5; the separators below span only columns 0 to 4.
		settingsPanel.add(headerPanel,                                                  "0,1, 5,1");
		
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.server")),       "1,2");
		settingsPanel.add(serverConnection,                                                        "2,2");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.user")),          "3,2");
		settingsPanel.add(userBox,                                                                "4,2");
		
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.ldap_count_limit")),        "1,3");
		
		settingsPanel.add(makeBox(limitQueryBox, countLimitField),  "2,3");
		
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.referral_policy")),    "3,3");
		settingsPanel.add(referralPolicyBox,                                                            "4,3");
		
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.start_context")), "1,4");
		settingsPanel.add(startContextField,                                              "2,4, 4,4");
		
		settingsPanel.add(formsCompFactory.createSeparator("Parameters"),                            "0,5, 4,5");
		settingsPanel.add(variablesPanel,                                                               "1,6, 4,6");
		
		settingsPanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.object_classes")), "0,7, 4,7");
		
		// Classes and attributes tables sit side by side in the FILL row 8, so they take the extra
		// height.
		settingsPanel.add(classesScrollPanel,                                            "1,8, 2,8");
		settingsPanel.add(attributesScrollPanel,                                         "3,8, 4,8");
		
		ButtonBarBuilder clsButtons = new ButtonBarBuilder();
		clsButtons.addGridded(importClsButton);
		clsButtons.addRelatedGap();
		clsButtons.addGridded(addClsButton);
		clsButtons.addRelatedGap();
		clsButtons.addGridded(removeClsButton);
		clsButtons.addGlue();
		settingsPanel.add(clsButtons.getContainer(),                                     "1,9, 2,9");

		ButtonBarBuilder attrButtons = new ButtonBarBuilder();
		attrButtons.addGridded(addAttrButton);
		attrButtons.addRelatedGap();
		attrButtons.addGridded(removeAttrButton);
		attrButtons.addGlue();
		settingsPanel.add(attrButtons.getContainer(),                                    "3,9, 4,9");
		
		// layout query tree panel
        double cols2[] = { 6.0, 0.5, TableLayout.PREFERRED, TableLayout.FILL, 4.0  };
		
        double rows2[] = { 4.0,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		TableLayout.FILL,
        		TableLayout.PREFERRED,
        		TableLayout.PREFERRED,
        		4.0  };
        
		TableLayout tableLayout2 = new TableLayout(cols2, rows2);
        tableLayout2.setHGap(4);
        tableLayout2.setVGap(4);
		queryTreePanel = new JPanel(tableLayout2);
		
		queryTreePanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.queries")), "0,1, 3,1");
		
		// The tree fills column 1 across rows 2 to 8, beside the label and field rows; row 8 is
		// FILL, so the tree takes the extra height.
		queryTreePanel.add(queryTreeScrollPanel,                              "1,2, 1,8");

		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.object_type")), "2, 2");
		queryTreePanel.add(objectTypeField,                                           "3, 2");
		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.query")), "2, 3");
		queryTreePanel.add(queryField,                                                "3,3");
		
		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.search_deep")), "2, 4");
		Box box = Box.createHorizontalBox();
		box.add(searchSubtreeCheckBox);
		box.add(Box.createHorizontalGlue()); 
		box.add(new JLabel(LocalizedStringRepository.get("description.deref")));
		box.add(derefCheckBox); 
		queryTreePanel.add(box,                                                       "3, 4");

		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.ref_attribute")), "2, 5");
		queryTreePanel.add(refAttrNameBox,                                                    "3, 5");
		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.referenced_type")), "2, 6");
		queryTreePanel.add(refTypeComboBox,                                                   "3, 6");
	
		queryTreePanel.add(new JLabel(LocalizedStringRepository.get("description.paged_query")), "2, 7");
		Box pagingBox = makeBox(usePagingBox, pagedQueryField);
		queryTreePanel.add(pagingBox,                                                   "3, 7");
		
		
		ButtonBarBuilder buttonBuilder = new ButtonBarBuilder();
		
		buttonBuilder.addGridded(addTreeNodeButton);
		buttonBuilder.addRelatedGap();
		buttonBuilder.addGridded(removeTreeNodeButton);
		buttonBuilder.addUnrelatedGap();
		buttonBuilder.addGlue();
		buttonBuilder.addGridded(validateButton);
		buttonBuilder.addUnrelatedGap();
		buttonBuilder.addGridded(createTypeButton);

		
		// The button bar takes column 1 of row 9 under the tree; infoField spans columns 1 to 3 in
		// row 10.
		queryTreePanel.add(buttonBuilder.getContainer(),                           "1,9");
		queryTreePanel.add(infoField,                                                   "1,10, 3,10");
		
		
		
		splitPane.setTopComponent(settingsPanel);
		splitPane.setBottomComponent(queryTreePanel);
		// A weight of 0.5 gives each half of the split pane the same share of any resize.
		splitPane.setResizeWeight(0.5);
	}

	/**
	 * Puts a checkbox, a 4 px strut and its text field in one row, used for the count limit and
	 * the page size.
	 */
	private Box makeBox(JCheckBox selectBox,  JTextField textField) {
		Box box = Box.createHorizontalBox();
		box.add(selectBox); 
		box.add(Box.createHorizontalStrut(4));
		box.add(textField);
		return box;
	}
	
	
	/**
	 * The split pane built in layoutComponents is the whole settings view of this editor.
	 */
	@Override
	public Container getSettingsPanel() {
		return splitPane;
	}

	/**
	 * Rebuilds the parameter list from the variables actually used. Edits to the selected query
	 * are stored first so they count too. Exceptions from parsing propagate; the parameter table
	 * changes only at the last step.
	 */
	public void validate() throws EpiBaseException {
		storeChangedQuery();
		Set<String> varNames = new HashSet<String>();
		for (LocalSearch search: searches) {
			search.parseVariables(varNames);
		}
		String startContext = startContextField.getText();
		VariableHelper.parseVariables(startContext, varNames);
		List<LDAPClass> objectClasses = classesTableModel.getObjectClasses();
		for (LDAPClass objectClass: objectClasses) {
			for (AttributeDefinition attr : objectClass.getAttributes()) {
				String attrStr = attr.getAttribute();
				// Only the text after the first ';' of an attribute string is searched for
				// variables. An index of 0 is excluded, so a ';' in front does not count.
				int sidx = attrStr.indexOf(';');
				if (sidx > 0) {
					String patternString = attrStr.substring(sidx+1);
					VariableHelper.parseVariables(patternString, varNames);
				}
			}
		}
		List<Parameter> parameters = new ArrayList<Parameter>();
		
		// MSG always comes first as the output message parameter. Removing it from the names keeps
		// it from being added again as an input.
		Parameter msgDecl = new Parameter ("MSG", 
			PropertyTypes.MESSAGE, 
			Parameter.UsagePattern.OUTPUT, 
			true, 
			"query result");
		parameters.add(msgDecl);
		varNames.remove("MSG");

		// Existing parameters are kept, in table order and with their own types, only while their
		// name is still used. remove succeeds once per name, so a second parameter with the same
		// name is dropped. Unused ones are dropped as well.
		for (Parameter par: tableModel.getProperties()) {
			String parName = par.getName();
			if (varNames.remove(parName)) {
				parameters.add(par);
			}
		}
		
		// Names left over become STRING input parameters, in HashSet iteration order. Example:
		// names {MSG, host, uid} and table [uid, old] give [MSG, uid, host].
		for (String newName : varNames) {
			Parameter par = new Parameter(newName, SimpleTypes.STRING, Parameter.UsagePattern.INPUT);
			parameters.add(par);
		}
		tableModel.setProperties(parameters);
	}
	
	/**
	 * Stores pending query edits, then builds the message type from the channel config, the object
	 * classes, the scenario and the searches. Failures are logged and shown to the user, not
	 * rethrown.
	 */
	private void createType() {
		LDAPReaderConfig ldapReaderConfig = getChannel();
		String typeName = ldapReaderConfig.getName();
		try {
			storeChangedQuery();
			TypeBuilder builder = new TypeBuilder(ldapReaderConfig, classesTableModel.getObjectClasses(), this.scenario);
			boolean updated = builder.createType(this.searches);
			// createType returns true when a type already existed and was updated; the English
			// word is put into the localized message.
			String action = (updated ? "updated" : "created");
			showInfo(LocalizedStringRepository.get("log.message_type_{0}_successfully_{1}", new Object[] {typeName, action}));
		} catch (EpiBaseException e) {
			LogHelper.logError("Failed to create message type " + typeName, e);
			showError("creation of type " + typeName + " failed");
		}
	}
	
	/**
	 * Reads one attribute from the XML attributes name, descr, required, syntaxName and multiple.
	 * Required and multiple are true only for the exact text "true".
	 */
	private AttributeDefinition readAttrDef(Element element) {
		String attrName    = element.getAttributeValue("name");
		String description = element.getAttributeValue("descr");
		String required    = element.getAttributeValue("required");
		String syntaxName  = element.getAttributeValue("syntaxName");
		// Without syntaxName, a sup of "distinguishedName" sets the syntax to "DN"; any other sup
		// leaves the syntax null.
		if (syntaxName == null) {
			String baseType = element.getAttributeValue("sup");
			if ("distinguishedName".equals(baseType)) {
				syntaxName = "DN";
			} 
		}
		String multiple     = element.getAttributeValue("multiple");
		boolean isRequired  = "true".equals(required);
		boolean isMultiple  = "true".equals(multiple);
		AttributeDefinition result = new AttributeDefinition(attrName, description, isRequired, isMultiple);
		result.setSyntaxName(syntaxName);
		return result;
	}
	@SuppressWarnings("unchecked")
	private LDAPClass readClassDef(Element element, HashMap<String, LDAPClass> classes) {
		String superClassName = element.getAttributeValue("sup");
		String className =  element.getAttributeValue("name");
		String descr = element.getAttributeValue("descr");
		LDAPClass result = new LDAPClass();
		result.setClassName(className);
		result.setDescription(descr);
		if (superClassName != null && superClassName.length() > 0 ) {
			LDAPClass superClass = classes.get(superClassName);
			if (superClass != null) {
				for (AttributeDefinition attrDef : superClass.getAttributes()) {
					result.addAttribute(new AttributeDefinition(attrDef));
				}
			}
		}
		List<Element> children = element.getChildren();
		for (Element child: children) {
			result.addAttribute(readAttrDef(child));
		}
		// The class is registered by name for later subclasses; a repeated name replaces the map
		// entry, but both classes stay in the returned list.
		classes.put(className, result);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<LDAPClass> readDefaultClasses() {
		HashMap<String, LDAPClass> classes = new HashMap<String, LDAPClass>();
		List<LDAPClass> defaultClasses = new ArrayList<LDAPClass>();
		ClassLoader classLoader = LDAPReaderEditor.class.getClassLoader();
		InputStream in = classLoader.getResourceAsStream("emds/epi/impl/adapter/ldap2/defaultClasses.xml");
		try {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(in); 
			in.close();
			Element root = doc.getRootElement();
			List<Element> children = root.getChildren();
			for (Element child: children) {
				defaultClasses.add(readClassDef(child, classes));
			}
		} catch (JDOMException e) {
		} catch (IOException e) {
		}
		return defaultClasses;
	}
	
	/**
	 * On first init the editor starts from the default classes instead of those in the config. All
	 * other values come from the config.
	 */
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		LDAPReaderConfig config = (LDAPReaderConfig) channel;
		List<LDAPClass> objectClasses = onInit ? readDefaultClasses() : config.getObjectClasses();
		classesTableModel.setObjectClasses(objectClasses);
		this.searches = config.getSearches();
		
		int maxLDAPRecordCount = config.getMaxLDAPRecordCount();
		String referralPolicy =  config.getReferralPolicy();
		String startContext    = config.getStartContext();
		referralPolicyBox.setSelectedItem(referralPolicy);
		// A limit of 0 or less leaves the box unchecked, and the count field keeps whatever value
		// it had but becomes read-only.
		boolean limitQuery = maxLDAPRecordCount > 0;
		limitQueryBox.setSelected(limitQuery);
		if (limitQuery) {
			countLimitField.setValue(maxLDAPRecordCount);
		}
		countLimitField.setEditable(limitQuery);
		tableModel.setProperties(config.getParameters());
		startContextField.setText(startContext);
		
		// The tree is built from the message name and the same search list, so tree nodes are the
		// LocalSearch objects edited here.
		queryTreeModel.initialize(config.getMessageName(), this.searches);
	}

	/**
	 * Pending query edits are stored first, then validate rebuilds the parameters. If validate
	 * throws, nothing is written to the config. Only after that does the superclass state and then
	 * this editor's fields get written.
	 */
	protected void writeChannelState() throws EpiBaseException {
		storeChangedQuery();
		// Reusing query string parsing to find all variables
		validate();	
		super.writeChannelState();
		LDAPReaderConfig config = (LDAPReaderConfig) channel;
		List<LDAPClass> objectClasses = classesTableModel.getObjectClasses();
		config.setObjectClasses(objectClasses);
		
		String referralPolicy =  (String)referralPolicyBox.getSelectedItem();
		boolean limitQuery = limitQueryBox.isSelected();
		// An unchecked box stores 0; a checked box with an empty field also ends up as 0 through
		// the null check below.
		Number countLimit = limitQuery ? (Number)countLimitField.getValue() : Integer.valueOf(0);
		String startContext    = startContextField.getText();
		config.setReferralPolicy(referralPolicy);
		int maxLDAPRecordCount = countLimit != null ? countLimit.intValue() : 0;
		config.setMaxLDAPRecordCount(maxLDAPRecordCount);
		List<Parameter> parameters = tableModel.getProperties();
		config.setParameters(parameters);
		config.setSearches(searches);
		config.setStartContext(startContext);
		
		// Prepares the service interface of the default operation with the parameters just saved.
		ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
		interfaceHelper.prepareInterface(config.getDefaultOperation(), parameters);
	}
	
	/**
	 * Narrows the inherited channel to the reader config; the channel must be a LDAPReaderConfig.
	 */
	protected LDAPReaderConfig getChannel() {
		return (LDAPReaderConfig)super.getChannel();
	}
	
	/**
	 * Delegates to createOrReplaceObjectClass on the classes model, which also feeds the
	 * referenced-type box.
	 */
	protected void addOrReplaceObjectClass(LDAPClass objectClass) {
		this.classesTableModel.createOrReplaceObjectClass(objectClass);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.addClsButton) {
			this.classesTableModel.addNewObjectClass();
			
		} else 
		if (event.getSource() == importClsButton) {
			// The import runs in a new runtime context: commit on success; on EpiBaseException
			// rollback and an error dialog; close in every case.
			ObjectClassImporter importer = new ObjectClassImporter(this);
			RuntimeContextHandle
			handle = RuntimeContext.createContext(false);
			try {
				importer.startImport();
				handle.commit();	
			} catch (EpiBaseException e) {
				handle.rollback();
				EditorFrame.showErrorMessage("LDAPReader", LocalizedStringRepository.get("description.import_object_class"), e);
			} finally {
				handle.close();
			}				
		} else
		if (event.getSource() == removeClsButton) {
			int rowIndex = classesTable.getSelectedRow();
			if (rowIndex >= 0) {
				this.classesTableModel.removeObjectClass(rowIndex);
			}
		} else
		if (event.getSource() == addAttrButton) {
			// With no attribute row selected, the new attribute is appended after the last row;
			// otherwise it goes at the selected index.
			int rowIndex = attributesTable.getSelectedRow();
			if (rowIndex < 0) {
				rowIndex = this.attributesTableModel.getRowCount();
			}
			this.attributesTableModel.addAttribute(rowIndex);
		} else
		if (event.getSource() == removeAttrButton) {
			int rowIndex = attributesTable.getSelectedRow();
			if (rowIndex >= 0) {
				this.attributesTableModel.removeAttribute(rowIndex);
			}				
		} else 
		if (event.getSource() == this.validateButton) {
			try {
				validate();
				showInfo(LocalizedStringRepository.get("log.no_errors_found"));
			} catch (EpiBaseException ebe) {
				showError(ebe.getMessage());
			}
		} else 
		if (event.getSource() == createTypeButton) {
			createType();
		} else 
		if (event.getSource() == addTreeNodeButton) {
			// A node is added only when both a tree path and an object class in the classes table
			// are selected.
			TreePath path = queryTree.getSelectionPath();
			if (path != null && selectedLDAPClass != null) {
				this.queryTreeModel.addNode(path, selectedLDAPClass);
			}				
		} else 
		if (event.getSource() == removeTreeNodeButton) {
			TreePath path = queryTree.getSelectionPath();
			if (path != null) {
				this.queryTreeModel.removeNode(path);
			}				
		} 
	}

	/**
	 * Writes the form into selectedQuery; does nothing when no search is selected. Page size is
	 * the field value only if paging is checked and the field holds a number, else 0: checked with
	 * 500 gives 500, unchecked gives 0.
	 */
	private void storeChangedQuery() {
		if (selectedQuery == null) {
			return;
		}
		String query = queryField.getText();
		boolean searchSubtree = searchSubtreeCheckBox.isSelected();
		boolean deref         = derefCheckBox.isSelected();
		Number pageValue = (Number)pagedQueryField.getValue();
		boolean usePaging     = usePagingBox.isSelected();
		int pageSize          = 
			(usePaging && pageValue != null) 
			? pageValue.intValue() 
			: 0;
		LDAPClass    referencedClass = (LDAPClass)   refTypeComboBox.getSelectedItem();
		String     refAttrName = (String)refAttrNameBox.getSelectedItem();
		
		selectedQuery.setQueryFilter(query);
		selectedQuery.setSubtreeSearch(searchSubtree);
		selectedQuery.setDerefAliases(deref);
		selectedQuery.setPageSize(pageSize);
		// The referenced class is stored by name, or null when nothing is selected in the box.
		String refClassName = referencedClass == null ? null : referencedClass.getClassName();
		selectedQuery.setReferencedClass(refClassName);
		selectedQuery.setReferencingAttribute(refAttrName);
	}

	/**
	 * Stores the edits to the previous search before switching, or they would be overwritten when
	 * the form is refilled. A removed path counts as deselection.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		storeChangedQuery();
		if (event.isAddedPath()) {
			TreePath path = event.getPath();
			Object selectedNode = path.getLastPathComponent();
			if (selectedNode instanceof LocalSearch) {
				selectedQuery = (LocalSearch) selectedNode;
			} else {
				selectedQuery = null;
			}
		} else {
			selectedQuery = null;
		}
		
		if (selectedQuery != null) {
			String objectClassName = selectedQuery.getObjectClass();
			objectTypeField.setText(objectClassName);
			queryField.setText(selectedQuery.getQueryFilter());
			searchSubtreeCheckBox.setSelected(selectedQuery.isSubtreeSearch());
			derefCheckBox.setSelected(selectedQuery.derefAliases());
			int pageSize = selectedQuery.getPageSize();
			usePagingBox.setSelected(pageSize > 0);
			// A page size of 0 or less shows as 0 with paging unchecked and the field read-only.
			if (pageSize > 0) {
				pagedQueryField.setValue(pageSize);
			} else {
				pagedQueryField.setValue(0);
			}
			pagedQueryField.setEditable(pageSize > 0);
			
			// The null entry at index 0 stands for no referencing attribute; it is followed by the
			// reference-type attributes of the query's own class.
			refAttrModel.removeAllElements();
			refAttrModel.addElement(null);
			LDAPClass objectClass = classesTableModel.lookupObjectClass(objectClassName);
			if (objectClass != null) {
				for (AttributeDefinition attrDef : objectClass.getAttributes()) {
					if (attrDef.hasReferenceType()) {
						refAttrModel.addElement(attrDef.getAttrName());
					}
				}
			}
			String referencedClassName = selectedQuery.getReferencedClass();
			// A stored referenced class is looked up by name and selected together with its
			// attribute. Otherwise both boxes go to index 0, which for the attribute box is the
			// null entry.
			if (referencedClassName != null && referencedClassName.length() != 0) {
				LDAPClass referencedClass = classesTableModel.lookupObjectClass(referencedClassName);
				this.refTypeComboBox.setSelectedItem(referencedClass);
				String referencingAttrName = selectedQuery.getReferencingAttribute();
				this.refAttrNameBox.setSelectedItem(referencingAttrName);
			} else {
				this.refTypeComboBox.setSelectedIndex(0);
				this.refAttrNameBox.setSelectedIndex(0);
			}
		} else {
			objectTypeField.setText("");
			queryField.setText("");
			// With no search selected, index -1 clears both boxes and the text fields are emptied.
			refTypeComboBox.setSelectedIndex(-1);
			refAttrNameBox.setSelectedIndex(-1);
			pagedQueryField.setValue(0);
		}
		setEnabled(selectedQuery != null);
		
	}		
	/**
	 * Switches only the query form fields on or off; the tree buttons stay enabled.
	 */
	private void setEnabled(boolean enabled) {
		objectTypeField.setEnabled(enabled);
		queryField.setEnabled(enabled);
		derefCheckBox.setEnabled(enabled);
		searchSubtreeCheckBox.setEnabled(enabled);
		refTypeComboBox.setEnabled(enabled);
		refAttrNameBox.setEnabled(enabled);
		pagedQueryField.setEnabled(enabled);
		usePagingBox.setEnabled(enabled);
	}


}
