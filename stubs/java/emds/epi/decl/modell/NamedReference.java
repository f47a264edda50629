// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import java.util.Objects;

/** Points at an element of a process scenario by its type and name. */
public class NamedReference<T> {
    private final Class<T> type;
    private final String name;

    public NamedReference(Class<T> type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamedReference && ((NamedReference<?>) other).type == type
                && ((NamedReference<?>) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
