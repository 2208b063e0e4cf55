/*
 * Decodes and encodes BER data one element at a time. For reading, a cursor over a byte array
 * parses a tag and length with readHeader and readLength, then a typed reader such as decodeInt,
 * readOid or readContent consumes the content. enterContent opens a child cursor that shares the
 * array, and the child's skipEndMark hands its position back, so nested reads run enterContent,
 * read until atEnd, then skipEndMark. For writing, an instance made with the no-argument
 * constructor appends encoded elements to its buffer, writeChunk appends a child's toBytes output,
 * and toBytes wraps the buffer in a tag header, switching to indefinite length when an appended
 * chunk carried an indefinite marker.
 */
package PelvaLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BerElement
{
    protected byte[] data = ComponentBase.EMPTY_DATA;
    /**
     * Read cursor into data; every reader advances it past what it consumed, and a child cursor
     * passes its final value back through skipEndMark.
     */
    protected int pos = 0;
    private int lenStart = 0;
    private int prevOffset = 0;
    /**
     * Exclusive upper bound for reads: data.length by default, narrowed by enterContent to the end
     * of a definite element's content.
     */
    protected int end = 0;

    /**
     * Tag byte and content length of the most recent header read; hasMore restores both after
     * peeking.
     */
    protected int tagByte = 0;
    protected int length = 0;

    /**
     * Set by readLength when the last header used the 0x80 indefinite form, in which case length
     * keeps its previous value.
     */
    protected boolean indefinite = false;
    /**
     * Copied from the parent's indefinite flag when a child is built; it lets hasMore ignore the
     * byte bound and makes skipEndMark step over the two end-of-contents bytes.
     */
    protected boolean parentIndefinite = false;
    /**
     * True when the last header was the end-of-contents pair, compared with the 0x20 constructed
     * bit masked out of both bytes.
     */
    protected boolean endOfContents = false;
    /**
     * Tag written before the encoded content by toBytes; zero means the content is returned bare
     * as a chunk.
     */
    private int tagNumber = 0;
    /**
     * Encoding buffer, created only by the no-argument constructor; the write methods and
     * writeChunk append to it.
     */
    private ByteArrayOutputStream buffer = null;
    protected BerElement parent = null;
    /**
     * Cleared by setDefinite(false) to force the indefinite-length form in toBytes.
     */
    boolean definite = true;
    /**
     * Offset within this buffer of an indefinite marker inside appended child output, set by
     * writeChunk; nonzero forces toBytes into the indefinite form.
     */
    int pendingLength = 0;

    /**
     * Child cursor over the parent's array; end starts at data.length and enterContent narrows it
     * for definite content.
     */
    BerElement(byte[] buf, int tag, BerElement parent)
    {
        data = buf;
        tagNumber = tag;
        parentIndefinite = parent.indefinite;
        end = data.length;
        this.parent = parent;
    }

    BerElement(byte[] buf)
    {
        data = buf;
        end = data.length;
    }

    int getTagByte()
    {
        return tagByte;
    }

    boolean atEnd() throws BerException
    {
        return !hasMore();
    }

    /**
     * Peeks whether another element follows by reading its header, then restoring pos, length and
     * tagByte; indefinite and endOfContents are not restored. Running out of bytes (code 447)
     * answers false, other decoding errors are rethrown. Example: 10 bytes, pos 4, header 04 03
     * leaves pos 6 and length 3, and 6 + 3 - 1 = 8 < 10 gives true.
     */
    protected boolean hasMore() throws BerException
    {
        boolean result = false;
        // save position and header state
        int oldpos = pos;
        int oldlen = length;
        int oldtag = tagByte;

        try
        {
            if (pos < end)
            {
                readHeader();
                if (endOfContents)
                    result = false;
                else
                    result = parentIndefinite || pos + length - 1 < data.length;
            }
        }
        catch (BerException e)
        {
            if (e.getCode() != 447)
                throw e;
        }
        // restore position and header state
        pos = oldpos;
        length = oldlen;
        tagByte = oldtag;
        return result;
    }

    /**
     * Copies the content of the element at pos into a new array and restarts at offset zero, so
     * later reads see only the inner elements; content running past the array throws 447.
     */
    void truncateToElement() throws BerException
    {
        readHeader();
        if (pos + length > data.length)
            throw new BerException(447, "No more data.");

        byte[] newData = new byte[length];
        System.arraycopy(data, pos, newData, 0, length);
        data = newData;
        end = length;
        lenStart = 0;
        prevOffset = 0;
        pos = 0;
    }

    /**
     * Prints each arc as an unsigned 32-bit number, so [1, 2, 840] gives "1.2.840" and -1 prints
     * as 4294967295.
     */
    static String oidToString(int[] oid)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, n = oid.length; i < n; i++)
        {
            buf.append(0xFFFFFFFFl & oid[i]);
            if (i < n - 1)
                buf.append('.');
        }
        return buf.toString();
    }

    int decodeInt() throws BerException
    {
        readHeader();
        // any bytes beyond the fourth must be zero
        if (length > 4)
        {
            for (int i = 0; i < length - 4; i++)
            {
                if (readByte() != 0x00)
                    throw new BerException(446, "Error decoding.");
            }
        }

        int value;

        // The sign of the first kept byte seeds value with all ones or all zeros, so shifting
        // bytes in sign-extends: content FF gives (-1 << 8) | 0xFF = -1, while 00 80 gives 128.
        if ((peekByte() & 0x80) != 0)
            value = -1;
        else
            value = 0;

        for (int i = 0; i < Math.min(length, 4); i++)
        {
            value = (value << 8) | readByte();
        }
        return value;
    }

    /**
     * Reads the header at pos and returns a child positioned at the content; this cursor's pos
     * does not move until the child's skipEndMark copies its position back. For indefinite content
     * the child keeps end at data.length and stops on the end-of-contents pair instead.
     */
    protected BerElement enterContent() throws BerException
    {
        readHeader();
        BerElement cursor = new BerElement(data, tagByte, this);
        cursor.pos = pos;
        if (!indefinite)
            cursor.end = pos + length;
        return cursor;
    }

    /**
     * The child must be at the end of its content, else 446; inside an indefinite parent the two
     * end-of-contents bytes are skipped, and the resulting pos becomes the parent's so it resumes
     * after the nested element.
     */
    protected void skipEndMark() throws BerException
    {
        if (!atEnd())
            throw new BerException(446, "Error decoding.");
        if (parentIndefinite)
            pos += 2;
        if (parent != null)
            parent.pos = pos;
    }

    byte[] readContent() throws BerException
    {
        byte[] content = null;
        readHeader();
        if (!indefinite)
        {
            if (pos + length > data.length)
                throw new BerException(447, "No more data.");
            content = new byte[length];
            System.arraycopy(data, pos, content, 0, length);
            pos += length;
        }
        else
        {
            // indefinite length: concatenate the nested segments
            if ((tagByte | 0x20) != 0)
            {
                // Steps back over the two header bytes (tag and 0x80) so enterContent rereads the
                // same header and builds a child whose parentIndefinite is true. Example: 24 80 04
                // 02 AA BB 04 01 CC 00 00 is collected segment by segment into AA BB CC, and
                // skipEndMark moves this cursor past the closing 00 00.
                pos -= 2;
                BerElement sub = enterContent();
                ByteList list = new ByteList();
                while (!sub.atEnd())
                {
                    list.append(sub.readContent());
                }
                sub.skipEndMark();
                content = list.toByteArray();
            }
            else
                throw new BerException(446, "Error decoding.");
        }
        return content;
    }

    String readOidString() throws BerException
    {
        return oidToString(readOid());
    }

    int[] readOid() throws BerException
    {
        final int TMP_MAXOBJID = 255;
        int[] tmp = new int[TMP_MAXOBJID];
        int[] res = null;
        // Subidentifiers are stored from index 1, leaving slot 0 free so the first one can be
        // split into two arcs at the end.
        int i = 1;
        readHeader();
        if (length == 0)
            throw new BerException(446, "Error decoding.");
        int len = length;
        while (len > 0)
        {
            int val = 0;
            int ch = 0;
            do
            {
                // A last byte that still has its continuation bit set runs out of content here.
                if (len == 0)
                    throw new BerException(446, "Error decoding.");
                ch = readByte();
                // Checked before the 7-bit shift, which would drop any of the top seven bits, so
                // an oversized subidentifier is rejected instead of wrapped.
                if ((val & 0xFE000000) != 0)
                    throw new BerException(446, "Error decoding: subidentifier too loong.");
                val = (val << 7) + (ch & 0x7f);
                len--;
            } while ((ch & 0x80) != 0);

            // At most 254 subidentifiers fit, because slot 0 is reserved.
            if (i == TMP_MAXOBJID)
                throw new BerException(446, "Error decoding: MaxObjID value (255) has been reached.");
            tmp[i++] = val;
        }

        res = new int[i];
        System.arraycopy(tmp, 0, res, 0, i);
        // Example: 06 03 2A 86 48 yields 42 and (6 << 7) + 0x48 = 840, and 42 splits into 42 / 40
        // = 1 and 42 % 40 = 2, giving [1, 2, 840].
        int v1 = res[1];
        res[0] = v1 / 40;
        res[1] = v1 % 40;
        return res;
    }

    void readNull() throws BerException
    {
        readHeader();
        if (length != 0)
            throw new BerException(446, "Error decoding: malformed NULL.");
    }

    /**
     * Every typed reader calls this itself, so pos must sit at the start of an element; a low five
     * bits of 0x1F marks the multi-byte tag form.
     */
    void readHeader() throws BerException
    {
        tagByte = readByte();

        // high tag numbers are not supported
        if ((tagByte & 0x1F) == 0x1F)
            throw new BerException(305, "Unsupported version.");
        readLength();
    }

    /**
     * Short form: a byte below 0x80 is the length. Long form: the low seven bits count big-endian
     * length octets, 0 meaning indefinite and over 4 rejected; 82 01 F4 gives 500. A zero tag with
     * a zero length byte is end-of-contents and returns before indefinite or length change.
     */
    void readLength() throws BerException
    {
        int tmp = readByte();
        endOfContents = ((tagByte & (~0x20)) | (tmp & (~0x20))) == 0x00;
        if (endOfContents) return;
        indefinite = false;
        if ((tmp & 0x80) > 0)
        {
            byte octetLen = (byte) (tmp & (~0x80));
            indefinite = (octetLen == 0);
            if (indefinite) return;
            if (octetLen > 4)
            {
                throw new BerException(446, "Error decoding.");
            }

            length = 0;
            for (int i = 0; i < octetLen; i++)
            {
                length = (length << 8) | readByte();
            }
        }
        else
            length = tmp;
    }

    /**
     * Returns the next byte as 0 to 255 without moving; reads stop at end, not data.length, and
     * past it 447 is thrown.
     */
    protected int peekByte() throws BerException
    {
        if (pos < end)
            return data[pos] & 0xff;
        else
            throw new BerException(447, "No more data.");
    }

    int readByte() throws BerException
    {
        if (pos < end)
            return data[pos++] & 0xff;
        else
            throw new BerException(447, "No more data.");
    }

    BerElement()
    {
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Each run of digits becomes one arc and any other characters separate them, so "1.2.840" and
     * " 1 2 840 " both give [1, 2, 840] and an empty string gives an empty array. Up to 255 arcs
     * fit; each run is parsed as a long and narrowed to int.
     */
    static int[] stringToOid(String oidStr)
    {
        int[] tmpOID = new int[255];
        int curoid = 0;
        int i = 0;
        int max;
        int tmpi;

        for (max = oidStr.length(); i < max;)
        {
            for (tmpi = i; i < max; i++)
            { // search for next OID number
                if (Character.isDigit(oidStr.charAt(i)))
                    break;// advance to digit
            }

            for (tmpi = i; i < max; i++)
            {
                if (!Character.isDigit(oidStr.charAt(i)))
                    break;
            }

            if (i != tmpi)
                tmpOID[curoid++] = (int) Long.parseLong(oidStr.substring(tmpi, i));
        }

        int[] resultOID = new int[curoid];
        System.arraycopy(tmpOID, 0, resultOID, 0, resultOID.length);
        return resultOID;
    }

    void setTagNumber(int tag)
    {
        tagNumber = tag;
    }

    /**
     * A nonzero indefiniteOffset is rebased onto this buffer by adding the bytes already written:
     * 10 buffered bytes and offset 4 give pendingLength 14.
     */
    void writeChunk(ChunkOutput chunk) throws BerException
    {
        if (chunk.indefiniteOffset > 0)
            pendingLength = chunk.indefiniteOffset + buffer.size();
        try
        {
            buffer.write(chunk.bytes);
        }
        catch (IOException e)
        {
            throw new BerException(e);
        }
    }

    void writeOid(String str, int tag) throws BerException
    {
        writeOidBytes(stringToOid(str), 6);
    }

    /**
     * 48 is 0x30, the universal SEQUENCE tag with the constructed bit set, which toBytes writes
     * before the buffered content.
     */
    void setSequenceTag() throws BerException
    {
        tagNumber = 48;
    }

    void writeInt(int value, int tag) throws BerException
    {
        int octets = 4;
        int topByte = 0xFF000000, signBits = 0xff800000;
        // While the top nine bits are all zero or all one, the top byte only repeats the sign and
        // is shifted out, leaving one to four bytes: 128 keeps two and writes 00 80, 127 writes 7F
        // and -1 writes FF.
        for (; octets > 1; octets--)
        {
            // drop leading bytes that only repeat the sign
            if (((value & signBits) != 0) && ((value & signBits) != signBits))
                break;
            value <<= 8;
        }

        try
        {
            writeTagAndLength(buffer, tag, octets);
            do
            {
                buffer.write((byte) ((value & topByte) >>> 24));
                value <<= 8;
            } while (--octets > 0);
        }
        catch (IOException e)
        {
            throw new BerException(e);
        }
    }

    void writeOctets(byte[] data, int tag) throws BerException
    {
        if (data == null)
            throw new BerException(445, "Error encoding.");
        try
        {
            writeTagAndLength(buffer, tag, data.length);
            buffer.write(data);
        }
        catch (IOException e)
        {
            throw new BerException(e);
        }
    }

    /**
     * The first octet, the count of unused bits in the last byte, may not exceed 7, and empty
     * input is rejected, both with 445.
     */
    void writeBitString(byte[] data, int tag) throws BerException
    {
        if ((data == null) || (data.length == 0) || (data[0] > 7))
            throw new BerException(445, "Error encoding.");
        writeOctets(data, tag);
    }

    void writeEmpty(int tag) throws BerException
    {
        try
        {
            writeTagAndLength(buffer, tag, 0);
        }
        catch (IOException e)
        {
            throw new BerException(e);
        }
    }

    /**
     * The first two arcs merge into one subidentifier 40 * a + b; each later arc becomes base-128
     * groups, highest first, with 0x80 set on all but the last byte.
     */
    private void writeOidBytes(int[] oid, int tag) throws BerException
    {
        int idx = 0;
        int max = oid.length;
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        // With fewer than two arcs a single zero byte is written and the loop below has nothing
        // further to emit.
        if (max < 2)
        {
            tmp.write(0);
            idx++;
        }
        else
        {
            tmp.write(40 * oid[0] + oid[1]);
            idx += 2;
        }

        while (idx < max)
        {
            int oidval = oid[idx++];
            if (0 <= oidval && oidval < 127)
                tmp.write(oidval); // one byte encoding
            else
            { // multi-byte encoding
                int shiftbits = 7; // number of bits to be shifted
                int mask = 0x7F; // 0111 1111
                int curmask = 0;
                int curshift = 0;
                // Finds the highest nonzero 7-bit group; the mask covers bit offsets 0, 7, 14, 21
                // and 28 before shifting out to zero.
                for (curshift = 0, curmask = mask; curmask != 0; curshift += 7, curmask <<= 7)
                    if ((oidval & curmask) != 0)
                    {
                        mask = curmask;
                        shiftbits = curshift;
                    }

                // Example: 840 has its top group at offset 7, so 0x80 | (768 >>> 7) = 0x86 is
                // written, then 840 & 0x7F = 0x48, giving 86 48.
                for (; mask != 0x7F; shiftbits -= 7, mask >>>= 7)
                { // in each iteration, "part" shifts 7 bits to right
                    if (mask == 0x01E00000)
                        mask = 0x0FE00000; // the top group is only four bits wide, restore the full 7-bit mask
                    tmp.write(0x80 | (((mask & oidval) >>> shiftbits)));
                }
                tmp.write((mask & oidval));
            }
        }
        byte[] data = tmp.toByteArray();
        try
        {
            writeTagAndLength(buffer, tag, data.length);
            buffer.write(data);
        }
        catch (IOException e)
        {
            throw new BerException(e);
        }
    }

    private static void writeTagAndLength(OutputStream out, int tag, int length) throws IOException
    {
        out.write(tag);
        writeLength(out, length);
    }

    /**
     * Tag then 0x80; the matching 00 00 end-of-contents pair is added by toBytes.
     */
    private static void writeIndefinite(OutputStream out, int tag) throws IOException
    {
        out.write(tag);
        out.write(128);
    }

    /**
     * Below 128 one byte; otherwise 0x80 | n followed by the n significant bytes big-endian, so
     * 500 becomes 82 01 F4 and 128 becomes 81 80.
     */
    private static void writeLength(OutputStream out, int length) throws IOException
    {
        if (length < 128)
            out.write(length);
        else
        {
            int octets = 0;
            // Figure out how many octets we will need for the content length
            for (int i = 0; i < 4; i++)
            {
                if ((length >>> (8 * i)) != 0)
                    octets = i + 1;
            }
            out.write(0x80 | octets);
            // Write the octets for the content length
            for (int i = octets; i > 0; i--)
            {
                out.write((length >>> 8 * (i - 1)) & 0xFF);
            }
        }
    }

    void setDefinite(boolean flag)
    {
        this.definite = flag;
    }

    /**
     * With a tag, the header is indefinite when a chunk carried a marker or setDefinite(false) was
     * called; indefiniteOffset then shifts by the two header bytes (14 becomes 16) and 00 00
     * closes the content, otherwise a definite header carries the buffer size. Without a tag the
     * buffer and pendingLength pass through bare, so a parent's writeChunk sees a nonzero offset
     * and turns indefinite too.
     */
    ChunkOutput toBytes() throws BerException
    {
        ChunkOutput ret = new ChunkOutput();
        if (tagNumber != 0)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                if (pendingLength > 0 || !definite)
                {
                    writeIndefinite(out, tagNumber);
                    ret.indefiniteOffset = pendingLength + 2;
                }
                else
                    writeTagAndLength(out, tagNumber, buffer.size());
                out.write(buffer.toByteArray());
                if (ret.indefiniteOffset != 0)
                    out.write(new byte[2]);
                ret.bytes = out.toByteArray();
            }
            catch (IOException e)
            {
                throw new BerException(e);
            }
        }
        else
        { // chunk
            ret.bytes = buffer.toByteArray();
            ret.indefiniteOffset = pendingLength;
        }
        return ret;
    }
}
