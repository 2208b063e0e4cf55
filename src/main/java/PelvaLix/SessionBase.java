package PelvaLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Parses a multipart message (multipart/related) into its parts. The headers give the boundary;
 * the body comes from a stream (parseFile: each part's body goes to a temporary file, getTempPath)
 * or from bytes (parseBytes: each part's body stays in memory, getData). Bodies sent in base64 are
 * decoded. The parts are MimeParts.
 */
class SessionBase {
    private String headers = "";
    private InputStream input = null;
    private byte[] inputBytes = null;
    private boolean toFiles = false;
    private Vector parts = new Vector();

    /**
     * The parent and the configuration key are not needed for parsing.
     */
    SessionBase(Object parent, Object key) {
    }

    /**
     * The engine that splits the body; a strict ProcessorEngine unless a subclass chooses another.
     */
    protected EngineState createEngine() {
        return new ProcessorEngine(true, this);
    }

    public void reset() {
        headers = "";
        input = null;
        inputBytes = null;
        parts = new Vector();
    }

    /**
     * The header lines of the message; its Content-Type names the boundary.
     */
    public void setHeaders(String headerText) {
        headers = headerText;
    }

    public void setInput(InputStream in) {
        input = in;
    }

    public void setInput(byte[] data) {
        inputBytes = data;
    }

    /**
     * Parses the stream given to setInput (and closes it); part bodies go to temporary files.
     */
    public void parseFile() throws AS2Exception {
        byte[] body = null;
        try {
            try {
                body = input.readAllBytes();
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new AS2Exception(e, 703, "Cannot read the message: " + AS2Exception.describe(e));
        }
        toFiles = true;
        parse(body);
    }

    /**
     * Parses the bytes given to setInput; part bodies stay in memory.
     */
    public void parseBytes() throws AS2Exception {
        toFiles = false;
        parse(inputBytes);
    }

    /**
     * The parts found by the last parse.
     */
    public Vector getParts() {
        return parts;
    }

    private void parse(byte[] body) throws AS2Exception {
        String boundary = HeaderParam.findValue(
            HeaderParam.parseList(Util.findHeader(headers, "Content-Type")), "boundary");

        createEngine().parse(body, boundary);

        if (parts.size() == 0) {
            throw new AS2Exception(702, "Invalid multipart message: no part was found.");
        }
    }

    /**
     * Adds one part, given as its header lines, a blank line and its body.
     */
    void addPart(byte[] part) throws AS2Exception {
        MimePart mimePart = toPart(part);

        if (toFiles) {
            try {
                File temp = new TempFileCreator().createTempFile(null);
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(mimePart.getData());
                } finally {
                    out.close();
                }
                mimePart.setData(null);
                mimePart.setTempPath(temp.getPath());
            } catch (IOException e) {
                throw new AS2Exception(e, 304, "Error writing data (" + AS2Exception.describe(e) + ").");
            }
        }

        parts.addElement(mimePart);
    }

    /**
     * A part given as its header lines, a blank line and its body; a base64 body is decoded.
     */
    static MimePart toPart(byte[] part) {
        GrowableBuffer buffer = new GrowableBuffer();
        buffer.append(part, 0, part.length);
        String partHeader = "";
        byte[] body = part;

        if (buffer.indexOf("\r\n") == 0) {
            body = buffer.bytesFrom(2);
        } else if (buffer.indexOf(Globals.headerSeparator) != -1) {
            int end = buffer.indexOf(Globals.headerSeparator);
            partHeader = buffer.substring(0, end);
            body = buffer.bytesFrom(end + Globals.headerSeparator.length());
        }

        if (Util.findHeader(partHeader, "Content-Transfer-Encoding").equalsIgnoreCase("base64")) {
            body = new Base64Decoder().decode(body, 0, body.length);
        }

        return new MimePart(partHeader, body);
    }
}
