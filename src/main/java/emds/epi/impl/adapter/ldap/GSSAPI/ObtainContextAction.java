/*
 * Builds an LDAP directory context that authenticates with SASL GSSAPI. `Subject.doAs` calls
 * `run`, so the JNDI provider sees the current subject's credentials. The given environment is
 * changed in place: the LDAP factory and the GSSAPI mechanism are added to it. The context is then
 * created, and the attributes of one name are read once and logged.
 */
package emds.epi.impl.adapter.ldap.GSSAPI;

import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

class ObtainContextAction implements PrivilegedAction<DirContext> {
    private String[] args;
    private Hashtable<String, String> env;
    /**
     * When true, a plain `InitialDirContext` is built; otherwise an `InitialLdapContext` with no
     * request controls is built.
     */
    boolean createDirContext = false; 

    @SuppressWarnings("unused")
    public ObtainContextAction(String[] origArgs) {
        // Expects `args[0]` to be the SASL quality-of-protection value and `args[1]` the name to
        // read. A one-element array throws `ArrayIndexOutOfBoundsException` on `args[1]`.
        this.args = origArgs.clone();
        this.env = new Hashtable<String, String>();
    }

    public ObtainContextAction(Hashtable<String, String> env, boolean createDirContext) {
        // An empty argument array selects the default path in `getInitialDirContext`: the empty
        // name is read and no quality-of-protection is set.
        this.args = new String[0];
        this.env = env;
        this.createDirContext = createDirContext; 
    }

    public DirContext run() {
        return getInitialDirContext(env, args, createDirContext);
    }

    private static DirContext getInitialDirContext(Hashtable<String, String> env, String[] args, boolean createDirContext) {
        DirContext ctx = null;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");    
        env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

        String dn;

        // The empty name addresses the server's root entry.
        if (args.length > 0) { 
            env.put("javax.security.sasl.qop", args[0]); 
            dn = args[1];
        } else {
            // Create a Directory context with default entries from RootDSE.
            dn = ""; 
        }
        
        try {
            ctx = createDirContext ? new InitialDirContext(env) : new InitialLdapContext(env, null);
            GssHandler.logger.debug("LDAP read found attributes " + ctx.getAttributes(dn).toString());
        } catch (NamingException e) {
            // A failure while creating the context or reading the attributes is logged, then
            // rethrown as an unchecked exception.
            GssHandler.logger.error("failed to initalized LDAP context", e);
            throw new RuntimeException(e); 
        }

        return ctx;
    }

}
