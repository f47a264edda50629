// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.validation;

public enum ValidationType {
    ERROR,
    WARNING
}
