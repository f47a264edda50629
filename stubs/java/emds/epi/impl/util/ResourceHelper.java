// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.util;

import emds.util.LogHelper;

public class ResourceHelper {
    /** Closes a resource, if there is one; a failure is logged. */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            LogHelper.logError("close failed", e);
        }
    }
}
