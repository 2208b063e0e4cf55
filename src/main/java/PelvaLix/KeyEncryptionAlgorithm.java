package PelvaLix;

/**
 * The keyEncryptionAlgorithm of a RecipientInfo: an X.509 AlgorithmIdentifier (Algorithm).
 */
class KeyEncryptionAlgorithm extends Algorithm
{
}
