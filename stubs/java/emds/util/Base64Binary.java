// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import java.util.Base64;

/** Binary content, shown as Base64 text. */
public class Base64Binary {
    private final byte[] data;

    public Base64Binary(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return Base64.getEncoder().encodeToString(data);
    }
}
