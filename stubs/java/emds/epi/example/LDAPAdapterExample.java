// Stand-in for the host platform, not the plug-in's code: the example start. It does the host's part: fills a
// scenario, creates a channel, opens its editor in the designer's place and, on Run, validates it and runs it as
// the host's server does.
package emds.epi.example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.ChannelPanelBuilder;
import emds.mapping.expr.SimpleNodePathExpression;
import emds.mapping.type.ElementKey;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.namespace.QName;

public class LDAPAdapterExample {
    public final ProcessScenario scenario = new ProcessScenario();
    public final Reference<LDAPData> server;
    public final NamedReference<Credential> user;
    private final String kind;
    public final Channel channel;
    public final ChannelPanelBuilder editor;
    private OutboundChannel runtime;

    /**
     * Fills the scenario with the server entry, the user (none: anonymous) and the example message type,
     * registers the host's services, creates a new channel of the kind (reader, writer or reader2) and opens its
     * editor.
     */
    public LDAPAdapterExample(String kind, LDAPData ldapData, String userName, String password) throws EpiBaseException {
        this.kind = kind;
        server = scenario.add(ldapData);
        if (userName != null) {
            Credential credential = new Credential("ldapUser", userName, password);
            scenario.add(credential);
            user = credential.getNamedReference();
        } else {
            user = null;
        }
        scenario.add(exampleMessageType());
        ServiceRegistry.register("LandscapeDirectory", new LandscapeDirectory(scenario));
        ServiceRegistry.register("SecurityService", new SecurityService(scenario));
        ServiceRegistry.register("MessageStore", new MessageStore());
        ServiceRegistry.register("EditorService", new EditorService(scenario));

        if (kind.equals("reader")) {
            emds.epi.impl.adapter.ldap.LDAPReaderConfig config = new emds.epi.impl.adapter.ldap.LDAPReaderConfig("example", 1);
            config.onCreation(scenario);
            config.setServerReference(server);
            config.setUserRef(user);
            channel = config;
            editor = new emds.epi.impl.adapter.ldap.LDAPReaderEditor();
        } else if (kind.equals("writer")) {
            emds.epi.impl.adapter.ldap.LDAPWriterConfig config = new emds.epi.impl.adapter.ldap.LDAPWriterConfig("example", 1);
            config.onCreation(scenario);
            config.setServerReference(server);
            config.setUserRef(user);
            channel = config;
            editor = new emds.epi.impl.adapter.ldap.LDAPWriterEditor();
        } else if (kind.equals("reader2")) {
            emds.epi.impl.adapter.ldap2.LDAPReaderConfig config = new emds.epi.impl.adapter.ldap2.LDAPReaderConfig("example", 1);
            config.onCreation(scenario);
            config.setServerReference(server);
            config.setUserRef(user);
            channel = config;
            editor = new emds.epi.impl.adapter.ldap2.LDAPReaderEditor();
        } else {
            throw new IllegalArgumentException("unknown channel kind " + kind + ": reader, writer or reader2");
        }
        channel.setName(kind);
        editor.open(scenario, channel, true);
    }

    /**
     * The example message type: root directory holding organizationalUnit elements (key ou), each holding
     * inetOrgPerson elements (key uid).
     */
    public static MessageType exampleMessageType() {
        RootElementDef root = new RootElementDef("", false, false);
        root.init("directory", null, 1, "1");
        XMLElementDef unit = element(root, 0, "organizationalUnit", "ou", "description");
        element(unit, 2, "inetOrgPerson", "uid", "cn", "sn", "mail");
        MessageType messageType = new MessageType();
        messageType.setName("directory");
        messageType.setContent(root);
        return messageType;
    }

    /** An element with text children; the first is its key. */
    private static XMLElementDef element(XMLElementDef parent, int position, String name, String... texts) {
        XMLElementDef element = new XMLElementDef(parent, position, false);
        element.init(name, null, 0, "*");
        for (int i = 0; i < texts.length; i++) {
            new XMLElementDef(element, i, false).init(texts[i], null, i == 0 ? 1 : 0, "1");
        }
        XMLElementDef key = (XMLElementDef) element.getChildDefs().get(0);
        element.getKeys().add(new ElementKey(new SimpleNodePathExpression(key)));
        return element;
    }

    /** Applies the editor, validates the channel where its package has a validator, and calls it. */
    public Map<String, Object> run(Map<String, Object> arguments) throws EpiBaseException {
        editor.apply();
        ChannelValidator validator = kind.equals("reader") ? new emds.epi.impl.adapter.ldap.LDAPReaderValidator()
                : kind.equals("writer") ? new emds.epi.impl.adapter.ldap.LDAPWriterValidator() : null;
        if (validator != null) {
            ValidationResult result = new ValidationResult();
            validator.validateChannel(scenario, channel, result);
            result.getEntries().forEach(entry -> System.out.println("validation: " + entry));
        }
        if (runtime == null) {
            runtime = kind.equals("reader") ? new emds.epi.impl.adapter.ldap.LDAPReader()
                    : kind.equals("writer") ? new emds.epi.impl.adapter.ldap.LDAPWriter()
                    : new emds.epi.impl.adapter.ldap2.LDAPReader();
            runtime.setName(new QName(channel.getName()));
            runtime.init(channel);
            runtime.start();
        } else {
            runtime.reConfigure(channel);
        }
        return runtime.serveMethod(arguments, false);
    }

    public OutboundChannel getRuntime() {
        return runtime;
    }

    /** Arguments: kind, LDAP URL, name=value ...; MSG=file for the writer's message. */
    public static void main(String[] args) throws Exception {
        LDAPData ldapData = new LDAPData("ldapServer", args[1], "com.sun.jndi.ldap.LdapCtxFactory");
        String trustStore = System.getProperty("ldap.trustStore");
        if (trustStore != null) {
            ldapData.setSecurity("ssl", new LDAPData.Trustee(trustStore,
                    System.getProperty("ldap.trustStorePassword", "").toCharArray()));
        }
        ldapData.setSimpleAuthentication(!Boolean.getBoolean("ldap.kerberos"));
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            arguments.put(pair[0], pair[0].equals("MSG") ? Message.read(new File(pair[1])) : pair[1]);
        }
        LDAPAdapterExample example = new LDAPAdapterExample(args[0], ldapData, System.getProperty("ldap.user"),
                System.getProperty("ldap.password"));
        SwingUtilities.invokeLater(() -> example.show(arguments));
    }

    private void show(Map<String, Object> arguments) {
        JFrame frame = new JFrame("LDAP adapter example: " + kind);
        JButton runButton = new JButton("Run");
        runButton.addActionListener(event -> {
            try {
                Object message = run(arguments).get("MSG");
                System.out.println(message != null ? message : "done");
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            if (runtime != null) {
                System.out.println("state: " + runtime.getState());
            }
        });
        frame.add(editor.needsScrollPane() ? new JScrollPane(editor.getSettingsPanel()) : editor.getSettingsPanel(),
                BorderLayout.CENTER);
        frame.add(runButton, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
