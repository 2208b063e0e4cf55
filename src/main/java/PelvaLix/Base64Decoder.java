package PelvaLix;

import java.io.ByteArrayOutputStream;

/**
 * Decodes base64 that arrives in pieces. Characters outside the base64 alphabet (line breaks,
 * spaces) are skipped, and a group of four characters split between two calls is completed by the
 * next call.
 */
class Base64Decoder {
    private int bits = 0;
    private int count = 0;

    Base64Decoder() {
    }

    private static int valueOf(byte c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        }
        return -1;
    }

    /**
     * Decodes the characters data[offset .. offset+length) and returns the bytes they complete.
     */
    public byte[] decode(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3 / 4 + 3);

        for (int i = offset; i < offset + length; i++) {
            int value = valueOf(data[i]);

            if (value >= 0) {
                bits = (bits << 6) | value;
                count++;
                if (count == 4) {
                    out.write(bits >> 16);
                    out.write(bits >> 8);
                    out.write(bits);
                    bits = 0;
                    count = 0;
                }
            } else if (data[i] == '=') {
                // Padding ends a group of two or three characters.
                if (count == 2) {
                    out.write(bits >> 4);
                } else if (count == 3) {
                    out.write(bits >> 10);
                    out.write(bits >> 2);
                }
                bits = 0;
                count = 0;
            }
        }

        return out.toByteArray();
    }
}
