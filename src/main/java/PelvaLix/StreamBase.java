package PelvaLix;

/**
 * Base of LicenseSupport; it declares no members.
 */
abstract class StreamBase {
}
