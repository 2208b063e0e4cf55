/*
 * Holds the latest bytes of a stream in a ring buffer: bytes arrive singly, as copies of earlier
 * bytes or from an InputSource, and drain removes the oldest first. position is the next write
 * index and total the count held, so free space is size minus total.
 */
package PelvaLix;

// Circular window buffer; the size must be a power of two

public class SlidingWindow {
    private int size = 0;
    /**
     * With size 8 the mask is 7, so position 7 plus one wraps to 8 & 7 = 0.
     */
    private int mask = 0;
    private byte[] buffer = null;
    private int total = 0;
    private int position = 0;

    public SlidingWindow(int size) {
        this.size = size;
        mask = size - 1;
        buffer = new byte[size];
    }

    public void putByte(int b) {
        total++;
        buffer[position++] = (byte) b;
        position &= mask;
    }

    private void copyWrapped(int offset, int count, int distance) {
        for (int i = 0; i < count; i++) {
            buffer[position++] = buffer[offset++];
            position &= mask;
            offset &= mask;
        }
    }

    /**
     * Copies length bytes from offset back. Without wrapping, arraycopy serves when length <=
     * offset; otherwise bytes go singly so copied bytes are re-read, and offset 1 with length 4
     * repeats the last byte four times.
     */
    public void copyMatch(int length, int offset) {
        total += length;

        int windowRange = size - length;
        int copyPos = (position - offset) & mask;

        // check for easy case
        if (copyPos <= windowRange && position < windowRange) {
            if (length <= offset) {
                System.arraycopy(buffer, copyPos, buffer, position, length);
                position += length;
            } else {
                for (int i = 0; i < length; i++)
                    buffer[position++] = buffer[copyPos + i];
            }
        } else {
            copyWrapped(copyPos, length, offset);
        }
    }

    /**
     * Caps nr by free space and by inputSource.available(), reading the part past the buffer end
     * only if the first read reached it.
     */
    public int fill(InputSource inputSource, int nr) throws BerException {
        if (size - total < nr) {
            nr = size - total;
        }
        if (inputSource.available() < nr)
            nr = inputSource.available();

        int spaceToEnd = size - position;
        int filled = 0;

        if (nr > spaceToEnd) {
            filled = inputSource.read(buffer, position, spaceToEnd);
            if (filled == spaceToEnd)
                filled += inputSource.read(buffer, 0, nr - spaceToEnd);
        } else {
            filled += inputSource.read(buffer, position, nr);
        }

        position = (position + filled) & mask;
        total += filled;

        return filled;
    }

    public int freeSpace() {
        return size - total;
    }

    public int getCount() {
        return total;
    }

    /**
     * Copies the oldest count bytes, or all of them when count exceeds total: size 8, position 2,
     * total 5 and count 3 give start 0 and wrapped 3, copying buffer[5..7].
     */
    public int drain(byte[] destination, int offset, int count) throws BerException {
        int start = position;
        if (count > total)
            count = total;
        else
            start = (position - total + count) & mask;

        int drained = count;

        int wrapped = count - start;
        if (wrapped > 0) {
            System.arraycopy(buffer, size - wrapped, destination, offset, wrapped);
            offset += wrapped;
            count = start;
        }

        System.arraycopy(buffer, start - count, destination, offset, count);

        total -= drained;
        if (total < 0)
            throw new BerException(199, "window not filled");

        return drained;
    }

}
