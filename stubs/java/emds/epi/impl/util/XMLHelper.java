// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.util;

public class XMLHelper {
    /** Turns any text into a valid XML 1.1 name without a prefix: invalid characters become '_'. */
    public static String makeXML11Name(String name) {
        StringBuilder result = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = Character.isLetter(c) || c == '_'
                    || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            result.append(valid ? c : '_');
        }
        if (result.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            result.insert(0, '_');
        }
        return result.toString();
    }
}
