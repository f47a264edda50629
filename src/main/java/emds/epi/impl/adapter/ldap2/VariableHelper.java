package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.LocalizedStringRepository;

import java.util.Set;

public class VariableHelper
{
    /**
     * a reference to a variable is parsed and the resulting variable named appended to the given set
     * a pattern looks like "&#36;(variablename)" (please replace the &#36; with a dollar sign - $)
     *
     * @param patternString String to be parsed
     * @param varNames current set of variables to extend
     * @throws SyntaxException if the given pattern String contains a syntax error
     */
    public static void parseVariables(String patternString, Set<String> varNames) throws SyntaxException
    {
        // Only "$(" starts a reference. A trailing "$", or a "$" followed by any other char, is
        // skipped without error. For example, "uid=$(user),o=$(org)" adds "user" and "org", and
        // repeated names collapse in the set.
        int sourceFilterPos = 0;
        int textLen = patternString.length();

        // parse for variable names
        for (; sourceFilterPos < textLen ; ++sourceFilterPos)
        {
            char c = patternString.charAt(sourceFilterPos);
            if ( c == '$')
            {
                ++sourceFilterPos;

                // end reached - ignore last '$'
                if (sourceFilterPos >= textLen)
                    break;

                // The char after a '$' is consumed here and is never checked as a new '$', so
                // "$$(a)" adds no variable.
                c = patternString.charAt(sourceFilterPos);

                // no variable escape symbol ( $ followed by ( ) - quietly ignore for compatibility
                if ( c == '(')
                {
                    // process variable expression

                    ++sourceFilterPos;
                    StringBuilder text = new StringBuilder(30);
                    String varname = null;
                    for (; sourceFilterPos < textLen; ++sourceFilterPos)
                    {
                        // Any char except ')' and '$' belongs to the name, including '(' and
                        // spaces.
                        c = patternString.charAt(sourceFilterPos);

                        // found end char
                        if (c == ')')
                        {
                            varname = text.toString();
                            break;
                        }
                        // invalid char
                        if (c == '$')
                            throw new SyntaxException("Missing closing parenthesis in variable reference");

                        // normal char
                        text.append(c);
                    }

                    // Reaching the end without ')' leaves varname null, and "$()" gives an empty
                    // name; both are rejected.
                    if (varname == null)
                        throw new SyntaxException("Missing closing parenthesis in variable reference");
                    if (varname.isEmpty())
                        throw new SyntaxException("Empty variable name");

                    varNames.add(varname);
                }
            }
        }

    }

    /**
     * Replaces references to variables with preset values
     * filter pattern are scanned for a pattern "&#36;(variablename)" (please replace the &#36; with a dollar sign - $)
     * Such patterns will be replaced by the value of the variable; an exception is thrown if it does not exist
     *
     * @param patternString String to be parsed
     * @param arguments variables to search for
     * @return resolved filter pattern
     * @throws TechnicalException variable not existing
     */
    public static String replaceParameters(String patternString, VariableContainer arguments) throws TechnicalException
    {
        // Without arguments, or for an empty pattern, the text comes back unchanged, references
        // included.
        if (arguments == null || patternString.length() == 0)
            return patternString;

        StringBuilder resultBuffer = new StringBuilder(200);

        int sourceFilterLen = patternString.length();
        int sourceFilterPos = 0;
        // startPos marks the start of literal text not yet copied to the result.
        int startPos = 0;

        // parse for variable names
        for (sourceFilterPos = 0; sourceFilterPos < sourceFilterLen ; ++sourceFilterPos)
        {
            char c = patternString.charAt(sourceFilterPos);
            if ( c == '$')
            {
                // Copy the literal text that precedes the '$'.
                if (sourceFilterPos > startPos)
                    resultBuffer.append( patternString.substring(startPos, sourceFilterPos));

                ++sourceFilterPos;

                // end reached - keep the last '$' as plain text
                if (sourceFilterPos >= sourceFilterLen)
                {
                    // Pointing startPos at the '$' lets the final append copy it.
                    startPos = sourceFilterPos - 1;
                    break;
                }

                // The char after '$' is consumed here, so "$$(a)" stays literal text.
                c = patternString.charAt(sourceFilterPos);
                // no variable escape symbol ( $ followed by ( ) - quietly ignore the complete sequence ( $( ) at end for compatibility
                if ( c == '(')
                {
                    // process variable expression

                    ++sourceFilterPos;
                    StringBuilder text = new StringBuilder(30);
                    // Unlike parseVariables, a missing ')' or a '$' inside the name raises no
                    // error. For example, "$(abc" at the end is looked up as variable "abc".
                    while (sourceFilterPos < sourceFilterLen)
                    {
                        c = patternString.charAt(sourceFilterPos);

                        // found end char
                        if (c == ')')
                        {
                            ++sourceFilterPos;
                            break;
                        }

                        text.append(c);
                        ++sourceFilterPos;
                    }

                    // start parsing again after the variable;
                    startPos = sourceFilterPos;
                    // the loop increment moves back onto the first char after the variable
                    --sourceFilterPos;
                    // An empty reference "$()", or a bare "$(" at the end, is dropped from the
                    // output.
                    if (text.length() == 0 || arguments == null)
                        continue;

                    String key = text.toString();
                    Object value = arguments.getVariable(key);
                    if (value == null)
                        throw new TechnicalException(
                                LocalizedStringRepository.get("exception.unknown_variable_{0}", new Object[]{key}), false);

                    // The value is appended in its string form. For example, "uid=$(user),o=x"
                    // with user "bob" gives "uid=bob,o=x".
                    resultBuffer.append(value);
                }
                else
                {
                    // not a variable reference - keep the '$' as plain text
                    startPos = sourceFilterPos - 1;
                }
            }
        }

        // append the remaining text
        if (startPos < sourceFilterLen)
            resultBuffer.append(patternString.substring(startPos));

        return resultBuffer.toString();
    }

}
