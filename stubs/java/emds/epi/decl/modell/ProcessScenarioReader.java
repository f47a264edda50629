// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

public interface ProcessScenarioReader {
    <T> T load(Reference<T> reference);
}
