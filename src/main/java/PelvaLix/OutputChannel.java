package PelvaLix;

import java.io.Closeable;

/**
 * An output that is closed when its writer ends.
 */
interface OutputChannel extends Closeable
{
}
