package PelvaLix;

// Filter used to test messages for specific content.

public class MessageFilter implements MessageSink2 {

    private StringBuffer log = new StringBuffer();  // log is initially empty
    private byte[] data;
    private String nameFilter = "";                 // empty string means no filter
    private String addressFilter = "";              // empty string means no filter
    private String typeFilter = "";                 // empty string means no filter
    private String hashFilter = "";                 // empty string means no filter
    private String name = "";
    private String address = "";
    private String type = "";
    private String hash = "";

    public void clear() {
        log = new StringBuffer();  // reinitialize log to empty
    }

    /**
     * Records the message fields, then sets handled[0] only when every non-empty filter matches.
     * An already handled message, or a filter with all four strings empty, leaves the flag
     * unchanged.
     */
    public void matches(byte[] data, String type, String name, String address, boolean[] handled) {
        this.data = data;
        this.type = type;
        this.name = name;
        this.address = address;

        // The fields are stored before this check, so they describe the last message seen even
        // when it was already handled.
        if (handled[0])
            return;
        if (nameFilter.length() == 0 && addressFilter.length() == 0 && typeFilter.length() == 0 && hashFilter.length() == 0) {
            return;
        }
        if (typeFilter.length() != 0 && !typeFilter.equals(type))
            return;
        if (nameFilter.length() != 0 && !nameFilter.equals(name))
            return;
        if (addressFilter.length() != 0 && !addressFilter.equals(address))
            return;
        // A header that fails to parse as BER does not match the hash filter.
        if (hashFilter.length() != 0) {
            try {
                HeaderHash headerHash = new HeaderHash(data);
                if (!hashFilter.equals(headerHash.getHash()))
                    return;
            } catch (BerException x) {
                return;
            }
        }

        // If we got here then the incoming message matched the filter

        handled[0] = true;
    }

    public void appendLine(String line) {
        log.append(line + "\r\n");
    }
}
