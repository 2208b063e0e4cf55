/*
 * Wraps a growable byte array as an InputStream. append copies new bytes after the existing ones,
 * and read consumes them from pos. Once more than 65536 bytes have been read, the read bytes are
 * discarded and pos restarts at 0.
 */
package PelvaLix;

import java.io.IOException;
import java.io.InputStream;

class ByteArrayBufferStream extends InputStream {
	int pos = 0;
        byte[] buf = null;
        public ByteArrayBufferStream(byte[] content){
          buf = content;
        }
        
        /**
         * Reallocates buf to exactly the old length plus len. For example, 10 buffered bytes plus
         * an append of 5 gives 15, with the new bytes at indexes 10 to 14. Bytes that were already
         * read stay in buf until read compacts it.
         */
        public void append(byte[] bytes, int offset, int len){
          // Extend the array.
          int end = buf.length;
          if (len > 0){
            byte[] exbuf = new byte[buf.length];
            System.arraycopy(buf, 0, exbuf, 0, buf.length);
            buf = new byte[len+end];
            System.arraycopy(exbuf, 0, buf, 0, exbuf.length);
          }
          System.arraycopy(bytes, offset, buf, end, len);
        }
        
        @Override
        public int read() {
          // Drop the bytes already read once they pass 64 KB.
          if (pos > 65536){
            // Only the unread tail is kept, so pos must go back to 0 to keep pointing at the same
            // next byte.
            byte[] nbuf = new byte[buf.length - pos];
            System.arraycopy(buf, pos, nbuf, 0, buf.length - pos);
            buf = nbuf;
            pos = 0;
          }
          // Masking with 0xFF returns bytes as 0 to 255, so only end of data yields -1.
          return (pos < buf.length) ? (buf[pos++] & 0xFF) : -1;
        }
        
        @Override
        public int read(byte[] d) throws IOException{
          return read(d, 0, d.length);
        }
        @Override
        public int read(byte[] d, int offset, int len) throws IOException{
          int intr = -1;
          int i=0;
          for (i=0; i < len; i++){
            intr = read();
            if (intr == -1){
              break; // End of array.
            }
            if (d != null){
              d[offset + i] = (byte) intr;
            }
          }
          return (i == 0 && len > 0) ? -1 : i;
        }
      }
