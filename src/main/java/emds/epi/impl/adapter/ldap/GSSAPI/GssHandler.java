/*
 * Authenticates a user with JAAS and then builds a directory context as that user. `login` points
 * the JAAS configuration at `config/jaas.conf` on the classpath and logs in with a password
 * callback handler. `getContext` then runs `ObtainContextAction` under `Subject.doAs`, so the
 * context is created with the logged-in subject's credentials. `login` must come first, because
 * `getContext` reads the subject from the `LoginContext` that `login` returns.
 */
package emds.epi.impl.adapter.ldap.GSSAPI;

import java.util.Hashtable;

import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GssHandler {
    static Logger logger = LoggerFactory.getLogger(GssHandler.class.getSimpleName());

	public static DirContext getContext(Hashtable<String, String> env, String[] args, LoginContext lc, boolean createDirContext) {      
	    return Subject.doAs(lc.getSubject(), 
	                        new ObtainContextAction(env, createDirContext));
	}

	public static LoginContext login(String userName, String password) {

        // This sets a JVM-wide system property, so every later `LoginContext` in the process reads
        // this file. If the resource is absent, `getResource` returns null and `toString` throws.
        System.setProperty("java.security.auth.login.config", GssHandler.class.getClassLoader().getResource("config/jaas.conf").toString());
        logger.debug("Seting jaas config path to " + System.getProperty("java.security.auth.login.config"));

	    LoginContext lc = null;

	    try { 
	        // The login entry name is the simple class name, so `jaas.conf` must define an entry
	        // called `GssHandler`.
	        lc = new LoginContext(GssHandler.class.getSimpleName(), 
	                              new SimplePasswordHandler(userName, password));
	        lc.login();
	    } catch (LoginException le) {
	        // A failed login surfaces as an unchecked exception that wraps the `LoginException`.
	        throw new RuntimeException(le);
	    }

	    return lc;
    }
}
