// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.context;

/** A context for work outside a process; this stand-in has no transaction to commit or roll back. */
public class RuntimeContextHandle {
    public void commit() {
    }

    public void rollback() {
    }

    public void close() {
    }
}
