/*
 * Packs variable-width bit fields, low bits first, into a byte array that doubles when nearly
 * full, and lets callers drain the packed bytes. writeBits collects bits in an int and emits two
 * bytes whenever 16 or more are held. flushBits writes out the remaining partial bits, and
 * readBytes copies out written bytes, rewinding both positions once everything has been read.
 */
package PelvaLix;

public class BitBuffer {
    protected byte[] buffer = new byte[33068];
    int readPos;
    int writePos;
    int bitBuffer;
    int bitCount;
    int flushThreshold = buffer.length - 20;

    public void reset() {
        readPos = 0;
        writePos = 0;
        bitBuffer = 0;
        bitCount = 0;
    }

    public void grow() {
        byte[] newBuffer = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
        flushThreshold = buffer.length - 20;
    }

    public void flushBits() {
        if (writePos == buffer.length) {
            grow();
        }
        if (bitCount > 0) {
            buffer[writePos++] = (byte) bitBuffer;
        }
        if (bitCount > 8) {
            buffer[writePos++] = (byte) (bitBuffer >> 8);
        }

        bitBuffer = 0;
        bitCount = 0;
    }

    public void writeBits(int value, int bits) {
        bitBuffer |= (value << bitCount);
        bitCount += bits;

        // Example: with 10 bits held, writing 9 more gives 19, so two bytes are stored and 3 bits
        // stay pending.
        if (bitCount >= 16) {
            if (writePos > flushThreshold) {
                grow();
            }
            buffer[writePos++] = (byte) bitBuffer;
            buffer[writePos++] = (byte) (bitBuffer >> 8);
            bitBuffer >>>= 16;
            bitCount = bitCount - 16;
        }
    }

    public boolean isEmpty() {
        return writePos == 0;
    }

    public int readBytes(byte[] dest, int offset, int length) {
        // Moves one complete pending byte into the array first; fewer than 8 leftover bits stay
        // held.
        if (bitCount >= 8) {
            buffer[writePos++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }

        int count = Math.min(length, writePos - readPos);
        System.arraycopy(buffer, readPos, dest, offset, count);
        readPos += count;
        if (readPos == writePos) {
            writePos = 0;
            readPos = 0;
        }

        return count;
    }
}
