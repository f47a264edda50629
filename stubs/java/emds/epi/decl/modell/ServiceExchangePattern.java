// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell;

public enum ServiceExchangePattern {
    REQUEST,
    REQUEST_RESPONSE
}
