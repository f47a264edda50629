// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

/** An element of a process scenario: a named object that the scenario stores under a reference. */
public abstract class ScenarioElement {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
