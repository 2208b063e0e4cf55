/*
 * Declares a package-private StreamBase subclass that adds no members.
 */
package PelvaLix;

class LicenseSupport extends StreamBase {
}
