package PelvaLix;

/**
 * A number followed by a length-prefixed byte buffer.
 */
class SizedBuffer
{
    /**
     * Number read before the buffer.
     */
    public int version = 0;

    /**
     * Stored buffer content.
     */
    public byte[] payload = ComponentBase.EMPTY_DATA;

    /**
     * Reads in sized byte array.
     * @param dr Reader for input.
     */
    SizedBuffer(DataReader dr)
    {
        // The version number comes first, then a length number, then exactly that many payload
        // bytes.
        version = dr.readNumber();
        payload = dr.readBytes(dr.readNumber());
    }
}
