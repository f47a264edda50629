/*
 * Reads the object classes from an LDAP server's schema and lets the user pick one to add to the
 * reader editor. startImport opens a connection using the server entry loaded in the constructor
 * and the credential on the channel. It then reads and sorts the schema's class names, closes the
 * connection and shows a selection dialog. The schema kept in a field is later used, with no
 * connection, to build the chosen LDAPClass with its attributes. So connect must run before
 * getAllObjectClasses, and getAllObjectClasses before createLDAPClassForClassName.
 */
package emds.epi.impl.adapter.ldap2;

import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.decl.server.security.SecurityService;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.OrchestraSSLSocketFactory;
import emds.util.ssl.OrchestraX509TrustManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

public class ObjectClassImporter
{
    private LDAPConnection connection = null;
    private LDAPReaderEditor ldapReaderEditor;

    private Schema schema;
    private LDAPData ldapData;

    /**
     * Loads the LDAP server entry referenced by the editor's channel from the current process
     * scenario; connect later reads host, port, security protocol and trustee from it.
     */
    ObjectClassImporter(LDAPReaderEditor ldapReaderEditor)
    {
        this.ldapReaderEditor = ldapReaderEditor;
        LDAPReaderConfig ldapConfig = ldapReaderEditor.getChannel();
        Reference<LDAPData> sourceLDAPReference = ldapConfig.getServerReference();
        EditorService editorService = (EditorService) ServiceRegistry.getServiceInstance("EditorService",EditorService.class);
        ProcessScenarioReader scenario = editorService.getCurrentProcessScenario();
        this.ldapData = scenario.load(sourceLDAPReference);
    }

    
    /**
     * This method will cause the import dialog to be displayed.
     * @throws EpiBaseException 
     */
    public void startImport() throws EpiBaseException
    {
        // connect sets the connection field, which getAllObjectClasses needs open; that call also
        // stores the schema used after the connection is closed.
        connect();            // now connection is open
        String[] objectClasses = getAllObjectClasses();

        // Show dialog with list of ObjectClasses
        close(); // close connection while the user thinks about his selection
        String selectedClass = showImportDialog(objectClasses);
        // showInputDialog returns null when the user cancels the dialog, and then nothing is
        // added.
        if (selectedClass != null)
        {
            // The class is built from the schema read before closing, so no server access happens
            // here.
            ldapReaderEditor.addOrReplaceObjectClass(createLDAPClassForClassName(selectedClass));
        }
    }

    /**
     * Picks the connection kind. With no user reference the connection is anonymous. Otherwise the
     * user name and password come from the security service. Any non-null security protocol
     * selects SSL, simple authentication selects a simple bind, and anything else uses a GSSAPI
     * bind. An LDAPException from any branch is wrapped in a TechnicalException.
     */
    private void connect() throws EpiBaseException
    {
        try
        {
            Credential sourceLDAPUser = null;
            
            LDAPChannelConfig ldapConfig = ldapReaderEditor.getChannel();
            SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            NamedReference<Credential> ldapUserRef = ldapConfig.getUserRef();
           
            if (ldapUserRef != null) 
            {
              sourceLDAPUser = securityService.lookupCredential(ldapUserRef);
              PasswordAuthentication passwordData = (PasswordAuthentication)securityService.getAuthenticationData(AuthenticationType.PASSWORD, sourceLDAPUser.getNamedReference());

              String user = passwordData.getUserName();
              String password  = passwordData.getPassword();
              String securityProtocol = ldapData.getSecurityProtocol();
              
              if (securityProtocol != null)
              {
                // SSL connection
                if (ldapData.getTrustee() != null) {
                  OrchestraX509TrustManager.assignContextTrustee(ldapData.getTrustee());
                }
                connection = new LDAPConnection(
                    OrchestraSSLSocketFactory.getDefault(),
                    ldapData.getHost(),
                    ldapData.getPort(),
                    user,
                    password);
                // todo: check Active Directory support
              }
              else if (ldapData.isSimpleAuthentication())
              {
                connection = new LDAPConnection(ldapData.getHost(), ldapData.getPort(), user, password);
              }
              else
              {
                // This connection is opened without authentication first and then bound with
                // GSSAPI using the same user name and password.
                connection = new LDAPConnection(ldapData.getHost(), ldapData.getPort());
                // GSSAPI (Kerberos) authentication
                connection.bind(new GSSAPIBindRequest(user, password));
              }
            }
            else {
              // Without a configured user the connection is anonymous, so the schema read depends
              // on what the server allows unauthenticated clients.
              connection = new LDAPConnection(ldapData.getHost(), ldapData.getPort());
            }
        } catch (LDAPException e) {
          throw new TechnicalException(LocalizedStringRepository.get("exception.connection_failed"), e, false);
        }
    }

    /**
     * Expects connect to have set the connection; it is called both from startImport and on a
     * failed schema read.
     */
    private void close()
    {
        connection.close();
    }

    private String showImportDialog(String[] classes)
    {
        return (String) JOptionPane.showInputDialog(
                null,
                LocalizedStringRepository.get("dialog.select_an_object_class_to_import"),
                LocalizedStringRepository.get("description.import_object_class"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                classes,
                null);
    }

    /**
     * The name comes from the list built by getAllObjectClasses, so it is present in the cached
     * schema.
     */
    private LDAPClass createLDAPClassForClassName(String name)
    {
        LDAPClass newClass = new LDAPClass();
        ObjectClassDefinition classDef = schema.getObjectClass(name);
        newClass.setClassName(classDef.getNameOrOID()); // use OID if name is null
        newClass.setDescription(classDef.getDescription());

        addAttributesToObjectClass(newClass);
        return newClass;
    }

    /**
     * Adds the optional attributes first and then the required ones, each group sorted by name
     * ignoring case. For example, optional mail and cn are added as cn, mail. Passing true
     * includes attributes inherited from superior classes. An attribute is marked multi-valued
     * when it is not single-valued.
     */
    private void addAttributesToObjectClass(LDAPClass cls)
    {
        ObjectClassDefinition classDef = schema.getObjectClass(cls.getClassName());
        Comparator<AttributeTypeDefinition> comp = new Comparator<AttributeTypeDefinition>()
        {
            public int compare(AttributeTypeDefinition def1, AttributeTypeDefinition def2)
            {
                return def1.getNameOrOID().compareToIgnoreCase(def2.getNameOrOID());
            }

        };
        List<AttributeTypeDefinition> optional = new ArrayList<AttributeTypeDefinition>(classDef.getOptionalAttributes(schema, true));
        List<AttributeTypeDefinition> required = new ArrayList<AttributeTypeDefinition>(classDef.getRequiredAttributes(schema, true));
        Collections.sort(optional, comp);
        Collections.sort(required, comp);
        for (AttributeTypeDefinition opt : optional)
        {
            cls.addAttribute(new AttributeDefinition(opt.getNameOrOID(), opt.getDescription(), false,!opt.isSingleValued()));
        }
        for (AttributeTypeDefinition req : required)
        {
            cls.addAttribute(new AttributeDefinition(req.getNameOrOID(), req.getDescription(), true, !req.isSingleValued()));
        }
    }

    /**
     * Returns every object class name or OID in the schema, sorted ignoring case, for use as the
     * dialog's choices.
     */
    private String[] getAllObjectClasses() throws EpiBaseException
    {
        try {
            // The empty DN asks for the schema that governs the root DSE.
            schema = connection.getSchema("");
        } catch (LDAPException e) {
          // The connection is closed here because the exception skips the close call in
          // startImport.
          close();
          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_schema_definition"), e, false);
        }

        List<ObjectClassDefinition> classDefinitions = new ArrayList<ObjectClassDefinition>(schema.getObjectClasses());
        Collections.sort(classDefinitions, new Comparator<ObjectClassDefinition>()
        {
            public int compare(ObjectClassDefinition def1, ObjectClassDefinition def2)
            {
                return def1.getNameOrOID().compareToIgnoreCase(def2.getNameOrOID());
            }

        });

        // The array has one slot per definition and is filled in sorted order, so the dialog lists
        // names alphabetically.
        String[] classes = new String[classDefinitions.size()];
        int i = 0;
        for (ObjectClassDefinition def : classDefinitions)
        {
            classes[i] = def.getNameOrOID();
            i++;
        }
        return classes;
    }
}
