package PelvaLix;

/**
 * Splits a multipart body at its boundary. After start, each call of nextPart gives the next part
 * (its header lines, the blank line and its body, without the line break in front of the next
 * boundary) until it gives null. parse hands each part to onPart.
 */
class EngineState {
    private byte[] data = new byte[0];
    private byte[] delimiter = new byte[0];
    private int position = -1;

    /** Set once the closing boundary ("--boundary--") has been reached. */
    protected boolean closed = false;

    EngineState() {
    }

    public void start(byte[] body, String boundary) {
        data = body;
        delimiter = StringBytes.toBytes("--" + boundary);
        closed = false;
        position = boundary.length() > 0 ? findDelimiter(0) : -1;
    }

    public byte[] nextPart() {
        if (position == -1 || closed) {
            return null;
        }

        int start = position + delimiter.length;
        if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
            closed = true;
            return null;
        }

        // The part starts after the line of its boundary.
        while (start < data.length && data[start - 1] != '\n') {
            start++;
        }

        position = findDelimiter(start);
        int end = position == -1 ? data.length : position;
        if (position != -1 && end > start && data[end - 1] == '\n') {
            end--;
            if (end > start && data[end - 1] == '\r') {
                end--;
            }
        }

        return StringBytes.copyRange(data, start, end - start);
    }

    /**
     * Splits the body and hands each part to onPart.
     */
    public void parse(byte[] body, String boundary) throws AS2Exception {
        start(body, boundary);
        byte[] part;
        while ((part = nextPart()) != null) {
            onPart(part);
        }
    }

    protected void onPart(byte[] part) throws AS2Exception {
    }

    /**
     * The position of the next boundary that starts a line, from position from on, or -1.
     */
    private int findDelimiter(int from) {
        for (int i = from; i + delimiter.length <= data.length; i++) {
            if (i > 0 && data[i - 1] != '\n') {
                continue;
            }
            int j = 0;
            while (j < delimiter.length && data[i + j] == delimiter[j]) {
                j++;
            }
            if (j == delimiter.length) {
                return i;
            }
        }
        return -1;
    }
}
