// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
    private static final Logger logger = Logger.getLogger("emds");

    public static void logError(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
