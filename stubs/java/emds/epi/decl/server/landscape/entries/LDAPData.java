// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.ScenarioElement;

import java.net.URI;

/** A landscape entry for an LDAP server: where it is and how to log in to it. */
public class LDAPData extends ScenarioElement {
    private final String url;
    private final String factory;
    private boolean simpleAuthentication = true;
    private String securityProtocol;
    private Trustee trustee;

    public LDAPData(String name, String url, String factory) {
        setName(name);
        this.url = url;
        this.factory = factory;
    }

    public String getURL() {
        return url;
    }

    public String getHost() {
        return URI.create(url).getHost();
    }

    public int getPort() {
        int port = URI.create(url).getPort();
        return port != -1 ? port : url.startsWith("ldaps:") ? 636 : 389;
    }

    public String getFactory() {
        return factory;
    }

    public boolean isSimpleAuthentication() {
        return simpleAuthentication;
    }

    public void setSimpleAuthentication(boolean simpleAuthentication) {
        this.simpleAuthentication = simpleAuthentication;
    }

    public String getSecurityProtocol() {
        return securityProtocol;
    }

    public Trustee getTrustee() {
        return trustee;
    }

    /** Sets a secured connection: the protocol (e.g. ssl) and the trustee whose certificates it trusts. */
    public void setSecurity(String securityProtocol, Trustee trustee) {
        this.securityProtocol = securityProtocol;
        this.trustee = trustee;
    }

    /** A trust store: its file and password. */
    public static class Trustee {
        private final String trustStore;
        private final char[] password;

        public Trustee(String trustStore, char[] password) {
            this.trustStore = trustStore;
            this.password = password;
        }

        public String getTrustStore() {
            return trustStore;
        }

        public char[] getPassword() {
            return password;
        }
    }
}
