// Stand-in for the host platform's API, not the plug-in's code.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

/** Checks of channel settings; each failed check adds an error, or the given type, to the result. */
public class ValidationHelper {
    public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
        checkMissingValue(ValidationType.ERROR, channel, value, message, result);
    }

    public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
        checkBooleanVal(channel, value != null, message, result);
    }

    public static void checkBooleanVal(Channel channel, boolean value, String message, ValidationResult result) {
        if (!value) {
            result.addResult(ValidationType.ERROR, channel.getReference(), null, channel.getName(), message);
        }
    }

    public static void checkMissingValue(ValidationType type, Channel channel, String value, String message,
            ValidationResult result) {
        if (value == null || value.length() == 0) {
            result.addResult(type, channel.getReference(), null, channel.getName(), message);
        }
    }
}
