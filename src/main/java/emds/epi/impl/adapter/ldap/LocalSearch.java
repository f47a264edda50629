/*
 * Describes one object-class level of a directory search: each instance holds an LDAP filter, a
 * search scope and an alias flag. The filter starts as (objectClass=<class name>), and
 * setQueryFilter can replace it with text containing $(name) placeholders. parseVariables reports
 * those names as string input parameters for the whole tree, and getEffectiveQuery substitutes
 * variable values into the filter, escaping the filter's special characters.
 */
package emds.epi.impl.adapter.ldap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

public class LocalSearch extends LDAPClass
{
	private String queryFilter;
	private int searchScope = SearchControls.ONELEVEL_SCOPE;
	private boolean followAliases = true;
	
	public LocalSearch(XMLElementDef contentDef) throws ConfigurationException
	{
		super(contentDef);
		// buildQueryFilter reads the inherited className, so it is called only after the
		// superclass constructor.
		queryFilter = buildQueryFilter();
	}

	/**
	 * Child levels made through this factory are LocalSearch instances; the cast in
	 * parseVariables(Map) depends on that.
	 */
	@Override
	protected LocalSearch createLDAPClass(XMLElementDef childNode)
		throws ConfigurationException
	{
		return new LocalSearch(childNode);
	}

	
	/**
	 * Scans for $( ... ) and collects the names between the brackets. Duplicates collapse in the
	 * set, an empty $() adds nothing, and a missing ')' takes the rest of the filter as the name.
	 * For example, "(&(cn=$(a))(sn=$(a)))" yields {a}.
	 */
	private Set<String> parseVariables()
	{
		Set<String> varNames = new HashSet<String>();
		
        if (queryFilter == null)
            return varNames;
        
        int textLen = queryFilter.length();
                
        // search for variable defintion start
        for(int i = 0; i < textLen; i++)
        {
        	// found variable char ??
            if (queryFilter.charAt(i) != '$')
                continue;
            
            if (++i >= textLen)
            	break;
            
            // found variable defintion start ?
            if (queryFilter.charAt(i) == '(')
            {
                // extract parameter name
                StringBuilder text = new StringBuilder(30);
                
                for(i++; i < textLen;)
                {
                    char c = queryFilter.charAt(i++);
                    if (c == ')')
                    	break;
                    text.append(c);
                }
                i--; // the loop goes on with the char after the variable
                
                if (text.length() != 0)
                {
                	String varname = text.toString();
                	varNames.add(varname);
                }
            }                
        }
        
		return varNames;		
	}
	
	
	/**
	 * Each name becomes a STRING input parameter that replaces any declaration of the same name;
	 * the walk then descends into every child level.
	 */
	public void parseVariables(Map<String, Parameter> declarations) throws SyntaxException
	{
		for(String name : parseVariables())
		{
			Parameter decl = new Parameter(name, SimpleTypes.STRING, Parameter.UsagePattern.INPUT);
			declarations.put(name, decl);
		}
		
		for(LDAPClass child : getChildNodes())
		{
		    ((LocalSearch) child).parseVariables(declarations);
		}		
	}
	
	
    /**
     * Returns "" for a null filter, and the raw filter when arguments are null or the filter is
     * empty. Otherwise the text between placeholders is copied unchanged and each $(name) is
     * replaced with the escaped value; a $ not followed by '(' is kept, and an empty $() is
     * dropped. For example, "(cn=$(name))" with name "a*b" gives "(cn=a\2ab)".
     */
    public String getEffectiveQuery(VariableContainer arguments) throws TechnicalException
    {
    	if (queryFilter == null)
            return "";
    	
    	if (arguments == null
    	||  queryFilter.length() == 0)
    		return queryFilter;
    	
    	
        StringBuilder resultBuffer = new StringBuilder(200);
    	
        int sourceFilterLen = queryFilter.length();
        int startPos = 0;
        
        // search for variable defintion start
        for(int i = 0; i < sourceFilterLen; i++)
        {
        	// found variable char ??
        	if (queryFilter.charAt(i) != '$')
        		continue;
        	
        	// copy static data
        	if (i > startPos)
        		resultBuffer.append(queryFilter.substring(startPos, i));
        	
        	if (++i >= sourceFilterLen)
        	{
        		// keep the last '$' as plain text
        		startPos = i - 1;
        		break;
        	}
        	
        	// found variable defintion start ?
            if (queryFilter.charAt(i) == '(')
            {
            	// extract variable name
                StringBuilder text = new StringBuilder(30);
                
                for(i++; i < sourceFilterLen;)
                {
                    char c = queryFilter.charAt(i++);
                    if (c == ')')
                    	break;
                    text.append(c);
                }
                
                startPos = i--; // the loop goes on with the char after the variable
                
                if (text.length() == 0
                ||  arguments == null)
                	continue;
                
                // if found write variable content
                String key = text.toString();
                Object value = arguments.getVariable(key);
                
                // A name with no variable value stops the query with a TechnicalException instead
                // of inserting the text "null".
                if (value == null)
                    throw new TechnicalException(LocalizedStringRepository.get("exception.unknown_variable_{0}", new Object[] {key}), false);
                
                appendFilterValue(resultBuffer, String.valueOf(value));
                continue;
            }
            
            // there is no variable definition start after a $
            startPos = i - 1;
        }
        
        // Copies the text after the last placeholder; startPos may also point back at a $ that
        // began no placeholder, so that $ comes out as text.
        if (startPos < sourceFilterLen)
        	resultBuffer.append(queryFilter.substring(startPos));
        
        return resultBuffer.toString();
    }

    /**
     * Replaces backslash, '*', '(', ')' and NUL with a backslash and their two-digit hex code, so
     * a value such as "x)(y" cannot change the structure of the filter.
     */
    private static void appendFilterValue(StringBuilder buffer, String value)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\': buffer.append("\\5c"); break;
                case '*':  buffer.append("\\2a"); break;
                case '(':  buffer.append("\\28"); break;
                case ')':  buffer.append("\\29"); break;
                case '\0': buffer.append("\\00"); break;
                default:   buffer.append(c);
            }
        }
    }

	
	/**
	 * @return the value of queryFilter
	 */
	public String getQueryFilter()
	{
		return queryFilter;
	}

	/**
	 * @param queryFilter the new value of queryFilter
	 */
	public void setQueryFilter(String queryFilter)
	{
		this.queryFilter = queryFilter;
	}

	/**
	 * Defaults to true unless setDerefAliases changes it.
	 */
	public boolean derefAliases()
	{
		return followAliases;
	}

	/** sets or reset the follow aliases flag
	 * 
	 * @param deref if true follow aliases (default: true)
	 */
	public void setDerefAliases(boolean deref)
	{
		this.followAliases = deref;
	}

	/**
	 * searchScope has no setter, so this returns SearchControls.ONELEVEL_SCOPE.
	 */
	public int getScope()
	{
		return searchScope;
	}
	

	/**
	 * For example, className "person" gives "(objectClass=person)".
	 */
	private String buildQueryFilter()
	{
	    StringBuilder result = new StringBuilder(200);
	    
	    result.append("(objectClass=");
	    result.append(className);
	    result.append(')');
	    
	    return result.toString();
	}	
}
