/*
 * Pairs a name with a value, base path and alias, and answers lookups by matching alias, name or
 * the joined full path without regard to case.
 */
package PelvaLix;

class PathMapping 
{
    public String name;
    public String value;
    public String basePath;
    public String alias;

    public PathMapping()
    {
    	name = "";
        value = "";
        basePath = "";
        alias = "";
    }
    
    public PathMapping(String aname)
    {
        this.name = aname;
        value = "";
        basePath = "";
        this.alias = aname;
    }

    public PathMapping(String avalue, String aname, String basePath, String alias)
    {
        this.name = aname;
        value = avalue;
        this.basePath = basePath;
        this.alias = alias;
    }

    /**
     * Adds a slash only when basePath is nonempty and lacks one: "in" with "a" and "in/" with "a"
     * both give "in/a", and an empty base gives "a".
     */
    public String getFullPath()
    {
        String path = name;
        if (basePath.length() > 0 && !basePath.endsWith("/")) path = "/" + path;
        return basePath + path;
    }

    public boolean matches(String val)
    {
    	return (alias.equalsIgnoreCase(val) ||
                name.equalsIgnoreCase(val) ||
                val.equalsIgnoreCase(getFullPath()));
    }
}
