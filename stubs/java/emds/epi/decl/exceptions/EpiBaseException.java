// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
