// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import emds.util.type.SimpleType;

public class BaseTypeDef {
    public static SimpleTypeDefInterface lookupSimpleType(SimpleType type) {
        return () -> type;
    }
}
