package PelvaLix;

/**
 * Represents a set of attribute values.
 */
public class ListElement extends ListElementBase
{
    /**
     * Default constructor.
     */
    public ListElement()
    {
        // 0x31 is the BER tag of a constructed SET.
        tag = 0x31;
    }

    /**
     * Encodes the set to the byte stream.
     * @param elem Element to write to.
     * @throws BerException
     */
    @Override
    public void encodeTo(BerElement elem)
        throws BerException
    {
        BerElement temp = new BerElement();

        for(int i = 0 ; i < items.size() ; i++)
        {
            // Every item must be an AttributeValue. Any other type fails with error 222, and
            // nothing is then appended to elem.
            if(!(items.get(i) instanceof AttributeValue))
            {
                throw new BerException(222, "Type validation error in SetOfAttributeValues.");
            }

            ((AttributeValue)items.get(i)).encodeTo(temp);
        }

        // The item encodings collected in temp are wrapped under the set tag.
        temp.setTagNumber(tag);
        elem.writeChunk(temp.toBytes());
    }

    /**
     * Creates a new element.
     *
     * @return New object instance.
     */
    @Override
    protected AsnElement newElement()
    {
        return new AttributeValue();
    }
}
