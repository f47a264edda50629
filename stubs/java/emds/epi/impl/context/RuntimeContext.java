// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.context;

public class RuntimeContext {
    /** Opens a context for work outside a process; the flag (whether it joins a global transaction) is not used here. */
    public static RuntimeContextHandle createContext(boolean global) {
        return new RuntimeContextHandle();
    }
}
