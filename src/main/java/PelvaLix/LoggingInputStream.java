package PelvaLix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies what is read from a stream to a log stream. Closing it closes the log, and the source too
 * when closeSource is set (a stream the reader opened itself, not the caller's).
 */
class LoggingInputStream extends FilterInputStream {
    private OutputStream log = null;
    private boolean closeSource = false;

    LoggingInputStream(InputStream in, OutputStream log, boolean closeSource) {
        super(in);
        this.log = log;
        this.closeSource = closeSource;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            log.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int count = in.read(data, offset, length);
        if (count > 0) {
            log.write(data, offset, count);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        log.close();
        if (closeSource) {
            in.close();
        }
    }
}
