/*
 * Base for LDAP channels that opens and closes a JNDI directory context from the channel's
 * configuration. connectLDAPSource gets the landscape and security services, resolves the server
 * entry and optional credential named by getConfig(), builds the JNDI environment and stores the
 * result in initialDirContext, which closeConnection and stop release again. running, startedAt
 * and lastError record the lifecycle and the most recent error; start only sets flags and opens no
 * connection.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.ldap.GSSAPI.GssHandler;
import emds.util.ssl.OrchestraX509TrustManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.xml.namespace.QName;

/**
 *
 * The LDAPAdapter enables the connectivity to any LDAP Directory Server.
 * <br/>
 *
 */
public abstract class LDAPChannel {

    protected static Logger configLogger = Logger.getLogger("emds.config");
    protected static Logger execLogger = Logger.getLogger("emds.runtime");

    /**
     * Server entry resolved on the last connect; it supplies the URL, factory class,
     * authentication mode, security protocol and trustee.
     */
    private LDAPData ldapData;

    protected QName channelName;
    /**
     * String form of the last exception passed to exceptionOccured; resetAdapterState clears it.
     */
    protected String lastError = null;
    /**
     * Open directory context, or null before the first connect and after closeConnection.
     */
    protected InitialDirContext initialDirContext;
    protected boolean running = false;
    protected Date startedAt = null;

    /**
     * Returns the adapter configuration.
     */
    public abstract LDAPChannelConfig getConfig();

    protected final void exceptionOccured(Exception e) {
        lastError = e.toString();
    }

    /**
     *
     * This method tells the application engine that the xa-interface of this adapter is not 
     * supported.
     */
    public boolean supportsGlobalTransaction() {
        return false;
    }

    public QName getName() {
        return channelName;
    }

    public void setName(QName channelName) {
        this.channelName = channelName;
    }

    /**
     * With simple authentication and a configured credential, the password credential's user name
     * and password go into a simple bind, and a security protocol on the server entry also sets
     * the custom SSL socket factory and the entry's trustee. addConnectParameters runs after the
     * standard entries, so a subclass can replace any of them. Without simple authentication the
     * same password credential is used for a GSSAPI login, and GssHandler builds the context.
     */
    protected void connectLDAPSource() throws EpiBaseException, NamingException {
        LandscapeDirectory landscapeService = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);

        LDAPChannelConfig ldapConfig = getConfig();

        Reference<LDAPData> sourceLDAPReference = ldapConfig.getServerReference();
        ConnectionFactory connectionFactory = landscapeService.getConnectionFactory(sourceLDAPReference, ConnectionFactory.class);
        ldapData = (LDAPData) connectionFactory.getEntry();

        Credential sourceLDAPUser = null;
        NamedReference<Credential> ldapUserRef = ldapConfig.getUserRef();
        if (ldapUserRef != null) {
            sourceLDAPUser = securityService.lookupCredential(ldapUserRef);
        }

        Hashtable<String, String> env = new Hashtable<String, String>(11);

        String ldapSourceURL = ldapData.getURL();
        String factoryClass = ldapData.getFactory();

        env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
        env.put(Context.PROVIDER_URL, ldapSourceURL);
        if (sourceLDAPUser != null && ldapData.isSimpleAuthentication()) {
            String securityProtocol = ldapData.getSecurityProtocol();

            PasswordAuthentication passwordData =
                    (PasswordAuthentication) securityService.getAuthenticationData(AuthenticationType.PASSWORD,
                    sourceLDAPUser.getNamedReference());

            String ldapUsername = passwordData.getUserName();
            String ldapPassword = passwordData.getPassword();

            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);

            if (securityProtocol != null) {
                env.put(Context.SECURITY_PROTOCOL, securityProtocol);
                env.put("java.naming.ldap.factory.socket", "emds.util.ssl.OrchestraSSLSocketFactory");
                OrchestraX509TrustManager.assignContextTrustee(ldapData.getTrustee());
            }
        }
        ldapConfig.addConnectParameters(env);

        String message = "connecting to " + ldapSourceURL;
        configLogger.info(message);

        // The authentication mode of the server entry, not the presence of a credential, chooses
        // between a plain InitialDirContext and the GSSAPI context.
        if (ldapData.isSimpleAuthentication()) {
            initialDirContext = new InitialDirContext(env);
        } else {
            PasswordAuthentication passwordData =
                    (PasswordAuthentication) securityService.getAuthenticationData(AuthenticationType.PASSWORD,
                    sourceLDAPUser.getNamedReference());

            String ldapUsername = passwordData.getUserName();
            String ldapPassword = passwordData.getPassword();

            initialDirContext = (InitialDirContext) GssHandler.getContext(env, new String[] {},
                    GssHandler.login(ldapUsername, ldapPassword), true);
        }
    }

    /**
     * Close the config server connection. The connection is automatically reopened on next access. 
     */
    protected void closeConnection() {
        execLogger.fine("closeConnection");
        // Returns at once when never connected or already closed, so repeated calls do nothing.
        if (initialDirContext == null)
            return;

        try {
            initialDirContext.close();
        } catch (NamingException ne) {
            // A close failure is only recorded in lastError; the field is still cleared below, so
            // the next connect builds a new context.
            exceptionOccured(ne);
        }
        initialDirContext = null;
    }

    /**
     * The error is cleared before closing, so an error raised by the close itself stays in
     * lastError.
     */
    public void resetAdapterState() {
        lastError = null;
        closeConnection();
    }

    /**
     * Marks the channel running and records the start time; the connection is opened separately by
     * connectLDAPSource.
     */
    public void start() throws EpiBaseException {
        running = true;
        startedAt = new Date();
    }

    /**
     * Closes the connection before clearing the running flag.
     */
    public void stop() throws EpiBaseException {
        closeConnection();
        running = false;
    }
}
