package PelvaLix;

import java.io.File;
import java.io.IOException;

class TempFileCreator implements TempFileFactory
{
	public TempFileCreator()
	{
	}

	public java.io.File createTempFile( String tmpDir ) throws ProcessingException
	{
		try
		{
			File returnFile=null;
			// A null, empty or nonexistent directory leaves returnFile null. createTempFile then
			// uses the system default temp directory.
			if(tmpDir!=null && tmpDir.length()>0)
			{
				returnFile=new File(tmpDir);
				if(!returnFile.exists())
					returnFile=null;
			}

			// The null suffix gives ".tmp". The prefix meets the three-character minimum.
			return File.createTempFile("ipw", null, returnFile);
		}
		catch (IOException e)
		{
			String msg = "Error creating temporary file: "
					+ ProcessingException.getDetails(e);
			throw new ProcessingException(285, msg);
		}
	}
};
