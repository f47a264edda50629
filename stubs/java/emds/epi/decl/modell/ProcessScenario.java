// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An in-memory process scenario: its elements, each under a reference. */
public class ProcessScenario implements ProcessScenarioReader {
    private final Map<Reference<?>, ScenarioElement> elements = new LinkedHashMap<Reference<?>, ScenarioElement>();
    private int nextId = 1;

    /** Stores a new element under a new reference. */
    @SuppressWarnings("unchecked")
    public <T extends ScenarioElement> Reference<T> add(T element) {
        Reference<T> reference = new Reference<T>((Class<T>) element.getClass(), Integer.toString(nextId++));
        elements.put(reference, element);
        return reference;
    }

    @SuppressWarnings("unchecked")
    public <T> T load(Reference<T> reference) {
        return (T) elements.get(reference);
    }

    public Object lookup(Class<?> type, String name) {
        for (ScenarioElement element : elements.values()) {
            if (type.isInstance(element) && element.getName() != null && element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    public Object create(Class<? extends ScenarioElement> type) throws EpiBaseException {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConfigurationException("cannot create " + type.getName() + ": " + e);
        }
    }

    /** Stores an element that {@link #create(Class)} made; an element stored before keeps its reference. */
    public void store(ScenarioElement element) {
        if (getReference(element) == null) {
            add(element);
        }
    }

    /** Returns the references of all elements of a type, in the order they were stored. */
    @SuppressWarnings("unchecked")
    public <T> List<Reference<T>> getReferences(Class<T> type) {
        List<Reference<T>> result = new ArrayList<Reference<T>>();
        for (Reference<?> reference : elements.keySet()) {
            if (type.isAssignableFrom(reference.getType())) {
                result.add((Reference<T>) reference);
            }
        }
        return result;
    }

    public Reference<?> getReference(ScenarioElement element) {
        for (Map.Entry<Reference<?>, ScenarioElement> entry : elements.entrySet()) {
            if (entry.getValue() == element) {
                return entry.getKey();
            }
        }
        return null;
    }
}
