// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.type;

/** A simple value type: converts a value to its own representation. */
public interface SimpleType {
    Object cast(Object value);
}
