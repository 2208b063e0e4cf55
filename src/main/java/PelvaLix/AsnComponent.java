package PelvaLix;

/**
 * The recipientInfos of an EnvelopedData: SET OF RecipientInfo (EnvelopedDataNode).
 */
class AsnComponent extends ListElementBase
{
	@Override
	protected AsnElement newElement()
	{
		return new EnvelopedDataNode();
	}
}
