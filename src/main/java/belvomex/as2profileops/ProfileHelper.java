package belvomex.as2profileops;

import PelvaLix.As2Util;

import belvomex.RSBException;

class ProfileHelper 
{
	//Methods
    //Create an error exception 
    public static RSBException createError(String operation, String message)
    {
        // Error codes carry the a2p: prefix, matching the namespace prefix in the info blocks.
        return new RSBException("a2p:" + operation, message);
    }

    //Resolve a full path from a filename or relative path
    public static String resolveDataPath(String dataDir, String path)
    {
    	//Don't do anything if the path is empty
    	if (As2Util.isEmpty(path))
    		return path; 
    	
    	//Resolve the path
        try 
        {
			// The path is returned unchanged unless it does not exist itself but does under
			// dataDir. Any error keeps the original path.
			if (!As2Util.exists(path))
			{
				//Check for relative path
				if (As2Util.exists(As2Util.combinePath(dataDir, path)))
					path = As2Util.combinePath(dataDir, path);	
			}
		} 
        catch (Exception e) {}
        return path;
    }
}
