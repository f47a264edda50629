// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import java.util.Objects;

/** Points at an element of a process scenario by its type and identifier. */
public class Reference<T> {
    private final Class<T> type;
    private final String id;

    public Reference(Class<T> type, String id) {
        this.type = type;
        this.id = id;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Reference && ((Reference<?>) other).type == type && ((Reference<?>) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return type.getSimpleName() + ":" + id;
    }
}
