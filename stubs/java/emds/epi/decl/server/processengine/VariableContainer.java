// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.server.processengine;

public interface VariableContainer {
    Object getVariable(String name);
}
