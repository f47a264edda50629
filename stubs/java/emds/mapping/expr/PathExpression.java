// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.expr;

/** A path from an element to one of its descendants. */
public interface PathExpression {
}
