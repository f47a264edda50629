package emds.epi.impl.adapter.ldap2;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.directory.SearchControls;

/**
 * A LocalSearch contains the information needed to search data from a single
 * context. A "single context" is an object class defined on a specific layer
 * (root context or container) within a Directory Information Tree.
 */
@SuppressWarnings("serial")
public final class LocalSearch implements Cloneable
{
    private String objectClass;
    private String queryFilter; //LDAP query string for root search
    private boolean followAliases = true;
    /**
     * Only setSubtreeSearch writes this field, so it is 0 (one level, the default) or 1 (subtree).
     */
    private int iScope;
    private List<LocalSearch> childNodes = new ArrayList<LocalSearch>();
    private String referencingAttribute; //attribute name which contains the references
    private String referencedClass;    //name of the LDAP class which is referenced
    private int pageSize;   //if > 0: paged search

    /**
     * Constructor.
     * 
     * @param   objectClass   object class for search.
     */
    public LocalSearch(String objectClass)
    {
        // Goes through the setter so queryFilter starts from the class name, e.g. "person" gives
        // "(objectClass=person)".
        setObjectClass(objectClass);
    }
    
    /**
     * Generate deep copy of the searches.
     * 
     * @return  deep copy of the searches.
     */
    public LocalSearch clone() throws CloneNotSupportedException
    {
      // super.clone is shallow. Without a new childNodes list, the copy and the original would
      // share and alter the same children.
      LocalSearch result = (LocalSearch)super.clone();
      
      result.childNodes = new ArrayList<LocalSearch>();
      // The recursion deep-copies the whole subtree and keeps the child order, so child indices
      // match the original.
      for (LocalSearch childSearch : childNodes)
        result.addLocalSearch(childSearch.clone());
      
      return result;
    }
        
    
    /** {@inheritDoc} */
    public String toString()
    {
        return objectClass;
    }
    
    /**
     * Set name of object class.
     * 
     * @param   objectClass     name of object class to set.
     */
    public void setObjectClass(String objectClass)
    {
        this.objectClass = objectClass;
        // Any filter set earlier through setQueryFilter is replaced. Set the object class first
        // and a custom filter after it.
        queryFilter = buildQueryFilter();
    }
    
    /**
     * Get name of object class.
     * 
     * @return     Object class of this search.
     */
    public String getObjectClass()
    {
        return objectClass;
    }
    
    /**
     Returns the list of child nodes of this search.   
     */
    public List<LocalSearch> getChildSearches() {
      return childNodes;
    }
    
    /**
     * @param sub child search to append
     * @return index of the appended child search
     */
    public int addLocalSearch(LocalSearch sub) {
        childNodes.add(sub);
        return childNodes.size()-1;
    }

    /**
     * @param index position to insert the child search at
     * @param sub child search to insert
     */
    public void addLocalSearch(int index, LocalSearch sub) {
        childNodes.add(index, sub);
    }

    /**
     * @param index position of the child search to remove
     */
    public void removeLocalSearch(int index) {
        childNodes.remove(index);
    }

    /**
     * @return Returns the page size.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize The page size to set.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    /**
     * Extracts the variable names used in this search configuration.
     * 
     * @return the names of referenced variables
     * @throws SyntaxException in case of syntax violation of any variable
     */
    private Set<String> parseVariables() throws SyntaxException 
    {
        Set<String> varNames = new HashSet<String>();

        // A null filter yields an empty set.
        if (queryFilter != null) 
          VariableHelper.parseVariables(queryFilter, varNames);
        
        return varNames;
    }

    /**
     * Parses variables in this search and all referenced searches an fills 
     * list with the names of referenced variables.
     * 
     * @param references to fill with names of referenced variables
     * @throws SyntaxException in case of syntax violation of any variable 
     */
    public void parseVariables(Set<String> references) throws SyntaxException 
    {
      // Names from the whole subtree go into one set, so a variable used in several searches
      // appears once.
      references.addAll(parseVariables());
      for (LocalSearch child : getChildSearches()) 
        child.parseVariables(references);
    }

    /** 
     * @param arguments the variable container with runtime parameters 
     * @return the replaced query string for use in the ldapsearch
     */
    public String getEffectiveQuery(VariableContainer arguments) throws TechnicalException
    {
      // With no filter the result is an empty string, never null.
      if (queryFilter == null)
        return "";
      
      return VariableHelper.replaceParameters(queryFilter, arguments);
    }
    
    /**
     * @return Returns the queryFilter.
     */
    public String getQueryFilter() {
        return queryFilter;
    }
    /**
     * @param queryFilter The queryFilter to set.
     */
    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }
    /**
     * @return Returns the followAliases.
     */
    public boolean derefAliases() {
        return followAliases;
    }
    /**
     * @param deref The followAliases to set.
     */
    public void setDerefAliases(boolean deref) {
        this.followAliases = deref;
    }
    
    public int getScope() {
        // Zero maps to one-level scope; every other value maps to subtree scope.
        if (iScope == 0)
          return SearchControls.ONELEVEL_SCOPE;
        else
          return SearchControls.SUBTREE_SCOPE;
    }
    
    /**
     * @return Returns the subtreeSearch.
     */
    public boolean isSubtreeSearch() {
        return iScope == 1;
    }
    /**
     * @param searchDeep The subtreeSearch to set.
     */
    public void setSubtreeSearch(boolean searchDeep) {
        this.iScope = searchDeep ? 1 : 0;
    }

    /**
     * Create LDAP Filter String for the search selection.
     *  
     * @return String with the LDAP query.
     */
    public String buildQueryFilter()
    {
      StringBuilder result = new StringBuilder(200);
      
      result.append("(objectClass=");
      // The class name is inserted as is. A null name gives "(objectClass=null)".
      result.append(objectClass);
      result.append(')');
      
      return result.toString();
    }

    public String getReferencingAttribute() { 
        return referencingAttribute;
    }

    public void setReferencingAttribute(String referencingAttribute) {
        this.referencingAttribute = referencingAttribute;
    }

    public String getReferencedClass() {
        return referencedClass;
    }

    public void setReferencedClass(String referencedClass) {
        this.referencedClass = referencedClass;
    }
    
}
