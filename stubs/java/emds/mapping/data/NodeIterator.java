// Stand-in for the host platform's API, not the plug-in's code.
package emds.mapping.data;

import java.util.Iterator;

public class NodeIterator {
    private final Iterator<StructuredNode> nodes;

    NodeIterator(Iterator<StructuredNode> nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return nodes.hasNext();
    }

    public StructuredNode next() {
        return nodes.next();
    }
}
