/*
 * An empty abstract layer over CipherSpecBase that concrete cipher specs such as
 * BlowfishCipherSpec extend.
 */
package PelvaLix;

public abstract class AbstractCipherSpec extends CipherSpecBase
{
}
