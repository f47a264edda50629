// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

/** The entries of a validation: type, element and message. */
public class ValidationResult {
    private final List<String> entries = new ArrayList<String>();

    public void addResult(ValidationType type, Reference<?> element, Object detail, String elementName,
            String message) {
        entries.add(type + " " + elementName + ": " + message);
    }

    public List<String> getEntries() {
        return entries;
    }
}
