package PelvaLix;

import java.io.File;
import java.io.IOException;

class TempFileCreator implements TempFileFactory
{
	public TempFileCreator()
	{
	}

	public File createTempFile( String tmpDir ) throws ProcessingException
	{
		try
		{
			File directory=null;
			// A null, empty or nonexistent directory leaves directory null. createTempFile then
			// uses the system default temp directory.
			if(tmpDir!=null && tmpDir.length()>0)
			{
				directory=new File(tmpDir);
				if(!directory.exists())
					directory=null;
			}

			// The null suffix gives ".tmp". The prefix meets the three-character minimum.
			return File.createTempFile("ipw", null, directory);
		}
		catch (IOException e)
		{
			String msg = "Error creating temporary file: "
					+ ProcessingException.getDetails(e);
			throw new ProcessingException(285, msg);
		}
	}
};
