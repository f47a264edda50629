// Stands in for an Active Directory server, for running BinaryContentConverter's main
// (ldap://ldap.example:389, bind as EXAMPLE\Administrator). Not the plug-in's code.
package emds.epi.example;

import java.io.IOException;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class ActiveDirectoryStandIn {

    static final String BASE_DN = "DC=example,DC=local";

    public static void main(String[] args) throws LDAPException, IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 389;
        String ldifPath = args.length > 1 ? args[1] : "stubs/data/active-directory.ldif";
        InMemoryDirectoryServer server = start(port, ldifPath);
        System.out.println("Active Directory stand-in listening on ldap://127.0.0.1:" + server.getListenPort()
                + " (" + BASE_DN + ", " + server.countEntries() + " entries from " + ldifPath + ")");
    }

    public static InMemoryDirectoryServer start(int port, String ldifPath) throws LDAPException, IOException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // Schema checking is turned off, so entries with any attributes and object classes are
        // accepted, whereas Active Directory enforces its own schema on entries.
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
        DownLevelLogonName downLevelLogonName = new DownLevelLogonName();
        config.addInMemoryOperationInterceptor(downLevelLogonName);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        downLevelLogonName.server = server;
        server.importFromLDIF(true, ldifPath);
        server.startListening();
        return server;
    }

    // Active Directory accepts "DOMAIN\sAMAccountName" as the name of a simple bind; the
    // in-memory server only takes DNs, so such a name is rewritten to the DN of the entry with
    // that sAMAccountName. The server then checks the password against that entry's userPassword.
    private static final class DownLevelLogonName extends InMemoryOperationInterceptor {

        private InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            int backslash = bind.getBindDN().indexOf('\\');
            // Only the DOMAIN\name form is rewritten; a user principal name such as name@domain is
            // left unchanged as the bind DN, while Active Directory accepts that form too.
            if (backslash < 0 || bind.getBindDN().contains("=")) {
                return;
            }
            String accountName = bind.getBindDN().substring(backslash + 1);
            SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
                    Filter.createEqualityFilter("sAMAccountName", accountName));
            if (entry == null) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No account " + accountName);
            }
            request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
        }
    }
}
