// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

import emds.util.type.SimpleType;

/** The definition of a simple value type. */
public interface SimpleTypeDefInterface {
    SimpleType getSimpleType();
}
