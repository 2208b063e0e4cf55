package PelvaLix;

/**
 * A relative distinguished name: SET OF AttributeTypeValue.
 */
class RdnSet extends ListElementBase
{
	@Override
	protected AsnElement newElement()
	{
		return new AttributeTypeValue();
	}
}
