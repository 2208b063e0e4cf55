package PelvaLix;

/**
 * The encryptedKey OCTET STRING of a RecipientInfo (EnvelopedDataNode).
 */
class SequenceNode extends OctetStringValue
{
}
