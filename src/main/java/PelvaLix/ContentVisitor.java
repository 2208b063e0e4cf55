package PelvaLix;

/**
 * Makes the element inside an explicit tag (ExplicitContent); this one makes an ANY element.
 */
class ContentVisitor
{
	AsnElement newContent()
	{
		return new AttributeValue();
	}
}
