// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.modell.security;

public enum CredentialType {
    TECHNICAL_LOGIN
}
