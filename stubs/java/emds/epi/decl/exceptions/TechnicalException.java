// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.decl.exceptions;

/** A failure of the runtime; the flag (whether the operation may be retried) is not used here. */
public class TechnicalException extends EpiBaseException {
    private static final long serialVersionUID = 1L;

    public TechnicalException(String message, boolean retryable) {
        this(message, null, retryable);
    }

    public TechnicalException(Throwable cause, boolean retryable) {
        this(cause.getMessage(), cause, retryable);
    }

    public TechnicalException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
    }
}
