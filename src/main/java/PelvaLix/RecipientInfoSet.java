package PelvaLix;

/**
 * The recipientInfos of an EnvelopedData: SET OF RecipientInfo.
 */
class RecipientInfoSet extends ListElementBase
{
	@Override
	protected AsnElement newElement()
	{
		return new RecipientInfo();
	}
}
