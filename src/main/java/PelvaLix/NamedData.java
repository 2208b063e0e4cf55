package PelvaLix;

/**
 * Object that associates a filename with data content.
 */
public class NamedData extends CloneableObject
{

	/**
	 * Create a NamedData object with the given parameters.
	 */
	public NamedData(String filename, byte[] data, boolean isBinary)
	{
		name = filename;
		// The array is kept as given, not copied, and getData returns that same array.
		this.data = data;
		binary = isBinary;
	}

	/**
	 * Return the filename.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Return the data.
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Return true if the content is expected to be a binary file, false
	 * otherwise.
	 */
	public boolean isBinary()
	{
		return binary;
	}

	/**
	 * Clone the object. Note that a deep copy is not performed.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The clone shares the same data array, so changing its bytes affects both objects.
		return super.clone();
	}

	/**
	 * Private name for this data.
	 */
	private String name = "";

	/**
	 * Private data stored in NamedData.
	 */
	private byte[] data = new byte[0];

	/**
	 * True if the data is expected to be binary, false otherwise.
	 */
	private boolean binary = false;
}
