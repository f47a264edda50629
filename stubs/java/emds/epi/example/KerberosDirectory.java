// Stands in for a Kerberos-secured directory server (a KDC and an LDAP server taking GSSAPI binds),
// for trying and testing the plug-in's Kerberos login. It is not the plug-in's code.
package emds.epi.example;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

public class KerberosDirectory {
    public static final String REALM = "EXAMPLE.COM";
    public static final String BASE_DN = "dc=example,dc=com";
    public static final String SERVICE_PRINCIPAL = "ldap/localhost@" + REALM;

    private final SimpleKdcServer kdc;
    private final LoginContext service;
    private final InMemoryDirectoryServer ldap;
    private final String user;

    private KerberosDirectory(SimpleKdcServer kdc, LoginContext service, InMemoryDirectoryServer ldap, String user) {
        this.kdc = kdc;
        this.service = service;
        this.ldap = ldap;
        this.user = user;
    }

    /** Starts the KDC and the LDAP server on free ports. */
    public static KerberosDirectory start(String user, String password, String ldifPath, File workDir) throws Exception {
        return start(user, password, ldifPath, workDir, 0, 0);
    }

    /** Starts the KDC and the LDAP server; a port of 0 means a free one. */
    public static KerberosDirectory start(String user, String password, String ldifPath, File workDir,
            int ldapPort, int kdcPort) throws Exception {
        workDir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        // The KDC answers over TCP only, whereas a standard KDC also listens on UDP.
        kdc.setAllowUdp(false);
        // Without a given port, the KDC and the LDAP server each take a free port rather than the
        // standard 88 and 389, so clients must read the ports from getLdapUrl and the written
        // krb5.conf.
        kdc.setKdcTcpPort(kdcPort != 0 ? kdcPort : freePort());
        kdc.init();
        // Same host name on both sides whatever the resolver says, and this JVM's clients use this file.
        File krb5Conf = new File(workDir, "krb5.conf");
        Files.writeString(krb5Conf.toPath(), Files.readString(krb5Conf.toPath())
                .replace("[libdefaults]", "[libdefaults]\n    dns_canonicalize_hostname = false\n    rdns = false"));
        System.setProperty("java.security.krb5.conf", krb5Conf.getAbsolutePath());
        kdc.createPrincipal(user, password);
        kdc.createPrincipal(SERVICE_PRINCIPAL);
        File keytab = new File(workDir, "ldap.keytab");
        Files.deleteIfExists(keytab.toPath());
        kdc.exportPrincipal(SERVICE_PRINCIPAL, keytab);
        kdc.start();

        LoginContext service = serviceLogin(keytab);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
                InetAddress.getByName("127.0.0.1"), ldapPort, null));
        config.addSASLBindHandler(new GssapiBindHandler(service.getSubject()));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.addEntries(entries(ldifPath));
        if (ldap.search(BASE_DN, SearchScope.SUB, Filter.createEqualityFilter("uid", user)).getEntryCount() == 0) {
            ldap.add(new Entry(new DN(new RDN("uid", user), new DN(BASE_DN)),
                    new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
                    new Attribute("uid", user),
                    new Attribute("cn", user),
                    new Attribute("sn", user)));
        }
        ldap.startListening();
        return new KerberosDirectory(kdc, service, ldap, user);
    }

    public int getLdapPort() {
        return ldap.getListenPort();
    }

    public String getLdapUrl() {
        return "ldap://localhost:" + getLdapPort();
    }

    public String getRealm() {
        return REALM;
    }

    /** The user's principal, e.g. {@code jdoe@EXAMPLE.COM}. */
    public String getPrincipal() {
        return user + "@" + REALM;
    }

    public File getKrb5Conf() {
        return new File(kdc.getWorkDir(), "krb5.conf");
    }

    public void stop() {
        ldap.shutDown(true);
        try {
            service.logout();
            kdc.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Arguments, all optional: user, password, LDIF file, work folder, LDAP port, KDC port. */
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "jdoe";
        String password = args.length > 1 ? args[1] : "secret";
        String ldif = args.length > 2 ? args[2] : new File("stubs/data/example.ldif").exists() ? "stubs/data/example.ldif" : null;
        File workDir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("kerberos-directory").toFile();
        int ldapPort = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        int kdcPort = args.length > 5 ? Integer.parseInt(args[5]) : 0;
        KerberosDirectory directory = start(user, password, ldif, workDir, ldapPort, kdcPort);
        Runtime.getRuntime().addShutdownHook(new Thread(directory::stop));
        System.out.println("LDAP URL:   " + directory.getLdapUrl());
        System.out.println("Principal:  " + directory.getPrincipal() + " (password " + password + ")");
        System.out.println("krb5.conf:  " + directory.getKrb5Conf().getAbsolutePath());
        System.out.println("Clients need -Djava.security.krb5.conf=" + directory.getKrb5Conf().getAbsolutePath());
        Thread.currentThread().join();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static List<Entry> entries(String ldifPath) throws Exception {
        List<Entry> entries = new ArrayList<>();
        if (ldifPath != null) {
            try (LDIFReader reader = new LDIFReader(ldifPath)) {
                for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                    entries.add(entry);
                }
            }
        }
        boolean hasBase = false;
        for (Entry entry : entries) {
            hasBase |= entry.getParsedDN().equals(new DN(BASE_DN));
        }
        if (!hasBase) {
            entries.add(0, new Entry(BASE_DN, new Attribute("objectClass", "top", "domain"),
                    new Attribute("dc", "example")));
        }
        return entries;
    }

    // The service logs in from its keytab; refreshKrb5Config makes this JVM reread krb5.conf after a restart.
    private static LoginContext serviceLogin(File keytab) throws Exception {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getAbsolutePath(),
                "principal", SERVICE_PRINCIPAL, "storeKey", "true", "isInitiator", "false",
                "doNotPrompt", "true", "refreshKrb5Config", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        LoginContext login = new LoginContext("KerberosDirectory", new Subject(), null, configuration);
        login.login();
        return login;
    }

    private static class GssapiBindHandler extends InMemorySASLBindHandler {
        private static final String STATE = GssapiBindHandler.class.getName();
        private final Subject service;

        GssapiBindHandler(Subject service) {
            this.service = service;
        }

        @Override
        public String getSASLMechanismName() {
            return "GSSAPI";
        }

        @Override
        public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                ASN1OctetString credentials, List<Control> controls) {
            Map<String, Object> state = handler.getConnectionState();
            try {
                SaslServer sasl = (SaslServer) state.get(STATE);
                if (sasl == null) {
                    // Only the auth quality of protection is offered, so binds get no integrity or
                    // privacy layer, unlike directory servers such as Active Directory that also
                    // offer signing and sealing; the server host name is fixed at localhost to
                    // match SERVICE_PRINCIPAL.
                    sasl = Subject.doAs(service, (PrivilegedExceptionAction<SaslServer>) () ->
                            Sasl.createSaslServer("GSSAPI", "ldap", "localhost", Map.of(Sasl.QOP, "auth"), callbacks -> {
                                // Every requested authorization ID is approved here, where a real
                                // directory server applies its own authorization rules to it.
                                for (Callback callback : callbacks) {
                                    if (!(callback instanceof AuthorizeCallback)) {
                                        throw new UnsupportedCallbackException(callback);
                                    }
                                    ((AuthorizeCallback) callback).setAuthorized(true);
                                }
                            }));
                    state.put(STATE, sasl);
                }
                SaslServer server = sasl;
                byte[] response = credentials == null ? new byte[0] : credentials.getValue();
                byte[] challenge = Subject.doAs(service, (PrivilegedExceptionAction<byte[]>) () -> server.evaluateResponse(response));
                ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
                if (!server.isComplete()) {
                    return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, serverCredentials);
                }
                state.remove(STATE);
                String name = server.getAuthorizationID().replaceAll("[/@].*", "");
                server.dispose();
                List<ReadOnlyEntry> users = handler.search(BASE_DN, SearchScope.SUB, Filter.createEqualityFilter("uid", name));
                if (users.size() != 1) {
                    return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "no single entry with uid " + name, null, null, null);
                }
                handler.setAuthenticatedDN(users.get(0).getParsedDN());
                return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCredentials);
            } catch (Exception e) {
                state.remove(STATE);
                return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.toString(), null, null, null);
            }
        }
    }
}
