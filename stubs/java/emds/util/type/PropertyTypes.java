// Stand-in for the host platform's API, not the plug-in's code.
package emds.util.type;

/** Parameter types beside the simple types. */
public enum PropertyTypes {
    MESSAGE
}
