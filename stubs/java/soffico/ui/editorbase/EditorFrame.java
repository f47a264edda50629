// Stand-in for the host platform's API, not the plug-in's code.
package soffico.ui.editorbase;

import javax.swing.JOptionPane;

/** The designer's main window; here only its error dialog. */
public class EditorFrame {
    public static void showErrorMessage(String title, String message, Throwable error) {
        JOptionPane.showMessageDialog(null, message + "\n" + error.getMessage(), title, JOptionPane.ERROR_MESSAGE);
    }
}
