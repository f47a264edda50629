package emds.epi.impl.adapter.ldap2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

/**
 * A QueryTreeModel stores a tree of LDAP queries/searches.
 * Each node focus the data of one specific object class and thus 
 * represents one certain string in the query. The tree structure 
 * reflects the nested contexts as derived from the Directory Information Tree
 * by the subtree searches.
 *
 */
public class QueryTreeModel implements TreeModel
{
    private ArrayList<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>(8);
    private String rootName;
    private List<LocalSearch> searches;
    
    /**
     * Constructor.
     */
    public QueryTreeModel() {
        super();
    }
    
    /**
     * Initialization sets the searches to be represented by the tree.
     *  
     * @param msgName   QName of the major documents in the request and response messages.
     * @param searches  list of top level searches (the searches at the root index 
     *                  of the Directory Information Tree)
     */
    public void initialize(QName msgName, List<LocalSearch> searches)
    {
        // The root is this exact String instance. Nodes are compared to it with ==, so an equal
        // but different string does not count as the root.
        this.rootName = msgName.getLocalPart();
        // The list is kept by reference, so tree edits change the caller's searches directly.
        this.searches = searches;

        // Tells listeners to rebuild from the root, since both the root and the searches may have
        // changed.
        TreeModelEvent changeEvent = new TreeModelEvent(this, new Object[]{rootName});
        for (TreeModelListener treeModelListener : treeModelListeners)
              treeModelListener.treeStructureChanged(changeEvent);
    }
    
    /**
     * Creates new LocalSearch node for the given object class as a sub search
     * of the node defined by selectedPath.
     * 
     * @param selectedPath - path of parent search.
     * @param objectClass - object class for the new query.
     */
    public void addNode(TreePath selectedPath, LDAPClass objectClass)
    {
        int index;

        LocalSearch query = new LocalSearch(objectClass.getClassName());

        Object node = selectedPath.getLastPathComponent();
        // Any node that is not a LocalSearch is the root, so the new search becomes a top-level
        // search.
        if (node instanceof LocalSearch)
        {
            LocalSearch parentSearch = (LocalSearch) node;
            index = parentSearch.addLocalSearch(query);
        }
        else
        {
            searches.add(query);
            index = searches.size()-1;
        }
        // The index is the new node's position in its parent's child list.
        TreeModelEvent changeEvent = new TreeModelEvent(this, selectedPath, new int[]{index}, new Object[]{query});
        for (TreeModelListener treeModelListener : treeModelListeners)
              treeModelListener.treeNodesInserted(changeEvent);
    }

    /**
     * Removes node as defined by selected path.
     * 
     * @param selectedPath - path of node.
     */
    public void removeNode(TreePath selectedPath)
    {
        Object node = selectedPath.getLastPathComponent();
        // The root cannot be removed.
        if (node == rootName)
        {
            return;
        }

        TreePath parentPath = selectedPath.getParentPath();
        Object parentNode = parentPath.getLastPathComponent();
        List<LocalSearch> queries;
        if (parentNode == rootName)
        {
            queries = searches;
        }
        else
        {
            LocalSearch parentSearch = (LocalSearch) parentNode;
            queries = parentSearch.getChildSearches();
        }
        // LocalSearch does not override equals, so the node is found by identity.
        int index = queries.indexOf(node);
        
        queries.remove(index);

        // The event uses the index taken before removal and the parent's path.
        TreeModelEvent changeEvent = new TreeModelEvent(this, parentPath, new int[]{index}, new Object[]{node});
        for (TreeModelListener treeModelListener : treeModelListeners)
              treeModelListener.treeNodesRemoved(changeEvent);
    }

    /** {@inheritDoc} */
    public LocalSearch getChild(Object parent, int index)
    {
        if (parent == rootName)
        {
            return searches.get(index);
        }
        
        LocalSearch search = (LocalSearch) parent;
        return search.getChildSearches().get(index);
    }

    /** {@inheritDoc} */
    public int getChildCount(Object parent)
    {
        if (parent == rootName)
        {
            return searches.size();
        }
        
        LocalSearch search = (LocalSearch) parent;
        return search.getChildSearches().size();
    }

    /** {@inheritDoc} */
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent == rootName)
        {
            return searches.indexOf(child);
        }
        
        LocalSearch search = (LocalSearch) parent;
        return search.getChildSearches().indexOf(child);
    }

    /** {@inheritDoc} */
    public String getRoot() {
        return rootName;
    }

    /** {@inheritDoc} */
    public boolean isLeaf(Object node) {
        // No node is a leaf, so every node offers to expand even when it has no children.
        return false;
    }

    /** {@inheritDoc} */
    public void addTreeModelListener(TreeModelListener listener) {
        treeModelListeners.add(listener);
    }

    /** {@inheritDoc} */
    public void removeTreeModelListener(TreeModelListener listener) {
        treeModelListeners.remove(listener);
    }

    /** Nothing to do here:
     * Called for a selected leaf node where the value of the object is changed in the UI.
     *
     * {@inheritDoc} */
    public void valueForPathChanged(TreePath path, Object newValue) {
      
    }

}
