// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

/** A part of a message type's content definition. */
public interface ContentDef {
}
