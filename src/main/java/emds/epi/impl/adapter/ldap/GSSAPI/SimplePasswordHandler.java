/*
 * Supplies a fixed user name and password to a JAAS login module that asks for them through
 * callbacks: the constructor keeps both values, and handle answers each name and password request
 * with them.
 */
package emds.epi.impl.adapter.ldap.GSSAPI;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the login module's name and password callbacks with the given user's values.
 */
class SimplePasswordHandler implements CallbackHandler {
    private String userName;
    private String password;

    public SimplePasswordHandler(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Callbacks are answered in array order, and each PasswordCallback gets a new char array made
     * from password; a null password throws NullPointerException at that point.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(userName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
