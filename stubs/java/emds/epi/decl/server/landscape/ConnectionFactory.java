// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.landscape;

/** Hands out a landscape entry. */
public class ConnectionFactory {
    private final Object entry;

    public ConnectionFactory(Object entry) {
        this.entry = entry;
    }

    public Object getEntry() {
        return entry;
    }
}
