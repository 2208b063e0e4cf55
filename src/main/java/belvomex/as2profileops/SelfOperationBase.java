/*
 * Holds an empty-by-default data directory that subclasses use and callers may preset.
 */
package belvomex.as2profileops;

public class SelfOperationBase 
{
	//Protected fields
	protected String dataDir = "";
	
    //Methods
    public SelfOperationBase() {}
    
    public void setDataDir(String dataDir)
    {
    	this.dataDir = dataDir;
    }
}
