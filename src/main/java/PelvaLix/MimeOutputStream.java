package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives the decoded content of a MIME part (the payload writer of the receiver). The content
 * goes to the given stream; without one, to a file in the given directory, named by the filename
 * of the part's Content-Disposition (made unique as the receiver does); without a directory, to
 * memory. A copy goes to the log file when one is named. With decodeQuotedPrintable set, content
 * whose Content-Transfer-Encoding is quoted-printable is decoded first.
 */
class MimeOutputStream extends OutputStream {
    private OutputStream target = null;
    private ByteArrayOutputStream memory = null;
    private OutputStream logCopy = null;
    private String fileName = "";
    private String mimeType = "";
    private String encoding = "";
    private boolean decodeQuotedPrintable = false;
    private byte[] pendingQuoted = new byte[0];

    MimeOutputStream(String dir, String headerText, boolean decodeQuotedPrintable,
                     String logFile, OutputStream out, MessageSink sink) throws AS2Exception {
        mimeType = Util.findHeader(headerText, "Content-Type");
        encoding = Util.findHeader(headerText, "Content-Transfer-Encoding");
        this.decodeQuotedPrintable = decodeQuotedPrintable
            && encoding.equalsIgnoreCase("quoted-printable");

        try {
            if (out != null) {
                target = out;
            } else if (!Util.isEmpty(dir)) {
                String name = HeaderParam.findValue(
                    HeaderParam.parseList(Util.findHeader(headerText, "Content-Disposition")), "filename");
                synchronized (As2Receiver.lock) {
                    fileName = As2Receiver.resolveFilePath(dir, new File(name).getName(), "edi.data");
                    target = new FileOutputStream(fileName);
                }
            } else {
                memory = new ByteArrayOutputStream();
                target = memory;
            }

            if (!Util.isEmpty(logFile)) {
                logCopy = new FileOutputStream(logFile);
            }
        } catch (IOException e) {
            throw new AS2Exception(e, 304, "Error writing data (" + AS2Exception.describe(e, true) + ").");
        }
    }

    /**
     * The content, when it was kept in memory; otherwise null.
     */
    public byte[] getBytes() {
        return memory != null ? memory.toByteArray() : null;
    }

    /**
     * The path of the file written, or "".
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The Content-Type of the part.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The Content-Transfer-Encoding of the part.
     */
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (decodeQuotedPrintable) {
            data = decodeQuoted(data, offset, length);
            offset = 0;
            length = data.length;
        }

        target.write(data, offset, length);
        if (logCopy != null) {
            logCopy.write(data, offset, length);
        }
    }

    @Override
    public void flush() throws IOException {
        target.flush();
        if (logCopy != null) {
            logCopy.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // An escape cut short at the end is written as it came.
        if (pendingQuoted.length > 0) {
            target.write(pendingQuoted);
            if (logCopy != null) {
                logCopy.write(pendingQuoted);
            }
            pendingQuoted = new byte[0];
        }

        target.close();
        if (logCopy != null) {
            logCopy.close();
        }
    }

    /**
     * Decodes quoted-printable: "=XX" is one byte and "=" at a line end joins the lines. An escape
     * that the data cuts short is kept for the next call.
     */
    private byte[] decodeQuoted(byte[] data, int offset, int length) {
        ByteList in = new ByteList();
        in.append(pendingQuoted);
        in.appendRange(data, offset, length);
        byte[] text = in.toByteArray();
        ByteList out = new ByteList();

        int i = 0;
        while (i < text.length) {
            if (text[i] != '=') {
                out.add(text[i++]);
            } else if (i + 1 < text.length && text[i + 1] == '\n') {
                i += 2;
            } else if (i + 2 >= text.length) {
                break;
            } else if (text[i + 1] == '\r' && text[i + 2] == '\n') {
                i += 3;
            } else if (Character.digit(text[i + 1], 16) >= 0 && Character.digit(text[i + 2], 16) >= 0) {
                out.add(Character.digit(text[i + 1], 16) * 16 + Character.digit(text[i + 2], 16));
                i += 3;
            } else {
                out.add(text[i++]);
            }
        }

        pendingQuoted = StringBytes.copyRange(text, i, text.length - i);
        return out.toByteArray();
    }
}
