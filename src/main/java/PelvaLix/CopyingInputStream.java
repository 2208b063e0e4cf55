package PelvaLix;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that writes a copy of everything read from it to an output stream (a log file);
 * closing it closes the copy and the source. The work is LoggingInputStream's.
 */
class CopyingInputStream extends LoggingInputStream
{
   CopyingInputStream(InputStream source, OutputStream copy)
   {
      super(source, copy, true);
   }
}
