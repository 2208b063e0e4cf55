package PelvaLix;

/**
 * Makes the element inside an explicit tag (ExplicitContent); this one makes an ANY element.
 */
class ContentFactory
{
	AsnElement newContent()
	{
		return new AttributeValue();
	}
}
