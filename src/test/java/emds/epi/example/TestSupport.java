package emds.epi.example;

import emds.epi.decl.server.landscape.entries.LDAPData;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** What the tests share: the example directory on loopback, its server entry, and the editors' components. */
public class TestSupport {

    /** Starts the example directory (stubs/data/example.ldif) on a free loopback port, with or without schema. */
    public static InMemoryDirectoryServer directory(boolean schema) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        if (!schema) {
            config.setSchema(null);
        }
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, "stubs/data/example.ldif");
        server.startListening();
        return server;
    }

    /** The server entry for a directory, with simple authentication. */
    public static LDAPData ldapData(InMemoryDirectoryServer server) {
        return new LDAPData("ldapServer", "ldap://127.0.0.1:" + server.getListenPort(),
                "com.sun.jndi.ldap.LdapCtxFactory");
    }

    /** The n-th component (from 0, in the order the panel holds them) of a type in a panel. */
    public static <T extends Component> T component(Container panel, Class<T> type, int n) {
        return components(panel, type).get(n);
    }

    public static <T extends Component> List<T> components(Container panel, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : panel.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }
}
