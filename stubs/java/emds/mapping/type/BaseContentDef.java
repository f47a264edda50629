// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.type;

public abstract class BaseContentDef implements ContentDef {
}
