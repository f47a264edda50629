/*
 * Tests how VariableHelper replaces $(name) references with LocalVars values and collects the
 * referenced names, and which exceptions it throws for an unknown variable or a malformed
 * reference.
 */
package emds.epi.impl.adapter.ldap2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.processengine.LocalVars;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class VariableHelperTest {

    @Test
    void replacesVariablesAndKeepsADollarThatStartsNoReference() throws Exception {
        LocalVars vars = new LocalVars();
        vars.setVariable("unit", "Sales");
        vars.setVariable("uid", "jdoe");
        // A $ not followed by a parenthesis is kept as it is, as with "$5" and the trailing "$".
        assertEquals("(&(ou=Sales)(uid=jdoe)) costs $5 $",
                VariableHelper.replaceParameters("(&(ou=$(unit))(uid=$(uid))) costs $5 $", vars));

        Set<String> names = new TreeSet<String>();
        // Only names inside $(...) are collected; $x and the final $ add nothing. The TreeSet
        // equals Set.of regardless of order.
        VariableHelper.parseVariables("ou=$(unit),$x,o=$(org)$", names);
        assertEquals(Set.of("unit", "org"), names);
    }

    @Test
    void failsOnUnknownVariableAndMissingParenthesis() {
        TechnicalException unknown = assertThrows(TechnicalException.class,
                () -> VariableHelper.replaceParameters("uid=$(who)", new LocalVars()));
        // The message is "Unknown variable " followed by the name without $( and ).
        assertEquals("Unknown variable who", unknown.getMessage());
        assertThrows(SyntaxException.class, () -> VariableHelper.parseVariables("uid=$(who", new TreeSet<String>()));
        // A second $( before the closing parenthesis of the first reference is a syntax error.
        assertThrows(SyntaxException.class, () -> VariableHelper.parseVariables("$(a$(b)", new TreeSet<String>()));
        // An empty name between the parentheses is a syntax error too.
        assertThrows(SyntaxException.class, () -> VariableHelper.parseVariables("$()", new TreeSet<String>()));
    }
}
