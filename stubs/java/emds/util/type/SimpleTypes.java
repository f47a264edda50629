// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.type;

import java.nio.charset.StandardCharsets;

public enum SimpleTypes implements SimpleType {
    STRING {
        public Object cast(Object value) {
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        }
    }
}
