// Stand-in for the host platform's API, not the plug-in's code.
package emds.util;

import java.awt.Color;

public class ColorHelper {
    public static final Color HIGHLIGHT = new Color(200, 0, 0);
}
