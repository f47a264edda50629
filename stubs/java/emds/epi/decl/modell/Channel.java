// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/** The configuration of a channel of a process scenario. */
public abstract class Channel extends ScenarioElement {
    private final Reference<Channel> reference;
    private Reference<ServiceInterface> defaultOperation;

    protected Channel(String processScenarioID, long id) {
        reference = new Reference<Channel>(Channel.class, processScenarioID + "/" + id);
    }

    public Reference<Channel> getReference() {
        return reference;
    }

    public Reference<ServiceInterface> getDefaultOperation() {
        return defaultOperation;
    }

    public void setDefaultOperation(Reference<ServiceInterface> defaultOperation) {
        this.defaultOperation = defaultOperation;
    }

    /** Adds the references to the scenario's elements that this channel uses. */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        if (defaultOperation != null) {
            referenceList.add(defaultOperation);
        }
    }

    /** Copies this channel's state into a new channel; the base has none to copy besides its own identity. */
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
    }
}
