/*
 * A Swing editor for an LDAPReaderConfig. readChannelState copies the configuration into the
 * widgets. writeChannelState first validates, then copies the widget values back and prepares the
 * channel's default operation with the declared parameters. Choosing a different message type
 * rebuilds the search list from the type's top-level XML elements and drops the searches edited
 * before. searches is the configuration's own list, so changes to it reach the configuration
 * before anything is written.
 */
package emds.epi.impl.adapter.ldap;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.namespace.QName;

public class LDAPReaderEditor extends LDAPChannelEditor {
	/**
	 * The empty first entry stands for no referral policy; the configuration then leaves the
	 * connection's referral setting out.
	 */
	static String [] referralPolicies = {
		"", "follow", "throw", "ignore"
	};
	
	private JComboBox referralPolicyBox;	
	private JFormattedTextField countLimitField;
	private Reference<MessageType> currentMessageTypeRef;
	private ScenarioElementComboBox<MessageType> messageTypeBox;
	private JTextField startContextField;
	private JTable treeView;
	private SearchTreeTableModel treeModel;
	private RootElementDef messageRoot = null;
	private List<LocalSearch> searches;
	
	private PropertiesPanelDescriptor variablesPanel;
	private JButton validateButton;
	private JPanel settingsPanel;

	@Override
	protected void createComponents() {
		super.createComponents();
		// An integer format, so the text can contain grouping separators; writeChannelState strips
		// them before parsing.
		countLimitField = new JFormattedTextField(NumberFormat.getIntegerInstance());		
		referralPolicyBox = new JComboBox(referralPolicies);
		messageTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
		// Reacts only to SELECTED events that carry a non-null reference; deselection is ignored.
		messageTypeBox.addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent evt) {
						if (evt.getStateChange() == ItemEvent.SELECTED) {
							Reference<MessageType> selectedType = messageTypeBox.getSelectedReference();
							if (selectedType != null) {
								messageTypeSelected(selectedType);
							}
						}
					}
				});
		startContextField = new JTextField();
		startContextField.setToolTipText(LocalizedStringRepository.get("description.example_ldap_hierarchy_level"));
		variablesPanel = new PropertiesPanelDescriptor(null, SimpleTypes.values(), null, true);
		validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
		// Shows either a success text or the exception's message in infoField.
		validateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					validate();
					infoField.setText(LocalizedStringRepository.get("log.no_errors_found"));
				} catch (EpiBaseException ebe) {
					infoField.setText(ebe.getMessage());
				}
			}
		});
		
		// Column 0 gets a bounded width and column 2 is kept narrow, so the rest of the width goes
		// to the other columns.
		treeModel = new SearchTreeTableModel();
		treeView = new JTable(treeModel);
		treeView.setShowGrid(true);
		TableColumnModel columnModel = treeView.getColumnModel();
		columnModel.setColumnMargin(4);
		TableColumn nameColumn = columnModel.getColumn(0);
		nameColumn.setPreferredWidth(120);
		nameColumn.setMaxWidth(200);
		TableColumn derefColumn = columnModel.getColumn(2);
		derefColumn.setMinWidth(20);
		derefColumn.setPreferredWidth(50);
		derefColumn.setMaxWidth(80);
	}
	
	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		setScrollComponent(treeView);
		
		DefaultComponentFactory formsCompFactory = DefaultComponentFactory.getInstance();

		// Column 0 is a 6-pixel margin, column 1 holds the labels, column 2 stretches for the
		// fields, and column 3 is a 4-pixel margin.
		double cols2[] = {
				6, TableLayout.PREFERRED, TableLayout.FILL, 4
		};
		// The first and last rows are 4-pixel margins. Row 13 is the only FILL row, so the search
		// table takes all height the other rows leave.
		double rows2[] = {
				4, TableLayout.PREFERRED, TableLayout.PREFERRED, 
				TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 
				TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
				TableLayout.FILL, TableLayout.PREFERRED, 4
		};
		TableLayout tableLayout=new TableLayout(cols2, rows2);
		tableLayout.setHGap(4);
		tableLayout.setVGap(4);
		this.settingsPanel = new JPanel(tableLayout);
		
		// The header spans all four columns; the separators below it span columns 0 to 2.
		settingsPanel.add(super.headerPanel, "0,1, 3,1");
				
		settingsPanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.server_configuration")), "0,2, 2,2");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.server")), "1,3");
		settingsPanel.add(serverConnection, "2,3");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.user")), "1,4");
		settingsPanel.add(userBox, "2,4");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.ldap_count_limit")), "1,5");
		settingsPanel.add(countLimitField, "2,5");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.referral_policy")), "1,6");
		settingsPanel.add(referralPolicyBox, "2,6");
		
		settingsPanel.add(formsCompFactory.createSeparator("Query configuration"), "0,7, 2,7");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.message_type")), "1,8");
		settingsPanel.add(messageTypeBox, "2,8");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.start_context")), "1,9");
		settingsPanel.add(startContextField, "2,9");
		settingsPanel.add(new JLabel(LocalizedStringRepository.get("description.variables")), "1,10");
		settingsPanel.add(variablesPanel.getPanelComponent(), "2,10");
		settingsPanel.add(validateButton, "1,11, 2,11, center, center");
		
		settingsPanel.add(formsCompFactory.createSeparator(LocalizedStringRepository.get("description.object_class_hierarchy")), "0,12, 2,12");
		settingsPanel.add(scrollPanel, "1,13, 2,13");
		
		settingsPanel.add(infoField, "1,14, 2,14");
	}
		
	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}
	
	/**
	 * All searches add their variables to one map keyed by name, so a variable used in several
	 * queries appears once. MSG is put last, so it replaces a variable of the same name. A parse
	 * error throws before the panel is updated.
	 */
	public void validate() throws EpiBaseException {
		HashMap<String, Parameter> declarations = new HashMap<String, Parameter>();
        for (LocalSearch search: searches) {
        	search.parseVariables(declarations);
        }
        Parameter msgDecl = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "query result");
        declarations.put(msgDecl.getName(), msgDecl);
        variablesPanel.setProperties(declarations.values());
	}

	
	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		
		LDAPReaderConfig config = (LDAPReaderConfig) channel;
		currentMessageTypeRef = config.getMessageTypeReference();
		searches = config.getSearches();
		int maxLDAPRecordCount = config.getMaxLDAPRecordCount();
		String referralPolicy =  config.getReferralPolicy();
		String startContext = config.getStartContext();
		
		referralPolicyBox.setSelectedItem(referralPolicy);
		// A count of 0 is shown as "0" and is read back as no limit.
		countLimitField.setText(Integer.toString(maxLDAPRecordCount));
		variablesPanel.setProperties(config.getParameters());
		
		treeModel.init(searches);
		
		messageTypeBox.initialize(this.scenario);
		messageTypeBox.selectByReference(this.currentMessageTypeRef);
		
		startContextField.setText(startContext);
	}
	
	@Override
	protected void writeChannelState() throws EpiBaseException {
		validate();

		super.writeChannelState();
		
		LDAPReaderConfig config = (LDAPReaderConfig) channel;
		
		String referralPolicy = (String) referralPolicyBox.getSelectedItem();
		String countLimitFieldStr = countLimitField.getText();
		String startContext = startContextField.getText();
		
		config.setMessageTypeReference(currentMessageTypeRef);
		config.setReferralPolicy(referralPolicy);
		// the field's format shows the count with the locale's grouping separators
		String groupingSeparator = String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
		// For example, with "," as the grouping separator, "1,500" becomes 1500; empty text gives
		// 0. Text that is not a number throws NumberFormatException.
		int maxLDAPRecordCount = countLimitFieldStr.length() == 0 ? 0 : Integer.parseInt(countLimitFieldStr.replace(groupingSeparator, ""));
		config.setMaxLDAPRecordCount(maxLDAPRecordCount);
		List<Parameter> parameters = variablesPanel.getProperties();
		config.setParameters(parameters);
		
		// messageRoot is set only after a message type has been chosen in this editor; otherwise
		// the stored message name is kept.
		if (messageRoot != null) {
			QName messageName = messageRoot.getName();
			config.setMessageName(messageName);
		}
		config.setSearches(searches);
		config.setStartContext(startContext);
		
		// Brings the default operation's interface in line with the parameters just saved.
		ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(this.scenario);
		interfaceHelper.prepareInterface(config.getDefaultOperation(), parameters);
	}	
	
	@Override
	protected LDAPReaderConfig getChannel() {
		return (LDAPReaderConfig) super.getChannel();
	}
		
	/**
	 * The same reference as the current one returns with no change. Otherwise the searches are
	 * cleared, and each XMLElementDef child of the type's root gets one new LocalSearch; other
	 * kinds of child are skipped. When loading the content tree fails, the list stays empty and
	 * the error is shown.
	 */
	private void messageTypeSelected(Reference<MessageType> selectedTypeRef) {
		MessageType messageType = null;
		if (selectedTypeRef == null) {
			if (currentMessageTypeRef == null) {
				return;
			}
		} else if (selectedTypeRef.equals(currentMessageTypeRef)) {
			return;
		} else {
			messageType = scenario.load(selectedTypeRef);
		}
		currentMessageTypeRef  = selectedTypeRef;
		searches.clear();
		messageRoot = null;
		if (messageType == null) {
			return;
		}
		try {
			messageRoot = messageType.getContentTree(scenario);
			for (BaseContentDef childDef: messageRoot.getChildDefs()) {
				if (childDef instanceof XMLElementDef) {
					XMLElementDef nodeDef = (XMLElementDef) childDef;
					LocalSearch search = new LocalSearch(nodeDef);
					searches.add(search);
				}
			}
			
			treeModel.init(searches);
			infoField.setText("message type changed!");
		} catch (EpiBaseException ce) {
			infoField.setText(ce.getLocalizedMessage());
		}
	}
}
