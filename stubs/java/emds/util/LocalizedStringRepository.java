// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The host's texts; this stand-in serves the plug-in's own, from its bundle emds/epi/impl/adapter/ldap/strings. */
public class LocalizedStringRepository {
    private static final ResourceBundle texts = ResourceBundle.getBundle("emds.epi.impl.adapter.ldap.strings");

    /** Returns the text of a key, or the key where there is none. */
    public static String get(String key) {
        try {
            return texts.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String get(String key, Object[] arguments) {
        return MessageFormat.format(get(key), arguments);
    }
}
