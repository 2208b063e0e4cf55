package PelvaLix;

/**
 * The encryptedKey OCTET STRING of a RecipientInfo.
 */
class EncryptedKey extends OctetStringValue
{
}
