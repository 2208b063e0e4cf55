/*
 * Represents an ASN.1 OBJECT IDENTIFIER element. Encoding hands the dotted-string oid to
 * BerElement.writeOid. When decoding completes, the content bytes are split into base-128
 * subidentifiers and stored as a dotted string.
 */
package PelvaLix;

class ObjectIdentifier extends AsnElement
{
	public ObjectIdentifier()
	{
		// 6 is the universal ASN.1 tag for OBJECT IDENTIFIER.
		tag = 6;
	}

	@Override
	public void writeTo(BerElement berElement) throws BerException
	{
		berElement.writeOid(oid, tag);
	}

	@Override
	protected void onComplete()
	{
		oid = toDottedString(decodeSubIds());
	}

	// Decodes base-128 subidentifiers; the first one holds the first two arcs (x * 40 + y)
	private int[] decodeSubIds() throws BerException
	{
		int MaxObjID = 255;
		int curIndex = 1;
		// Decoded values are stored from index 1, so the first one can later be split into indices
		// 0 and 1. At most 254 subidentifiers fit.
		int[] objId = new int[MaxObjID];
		if (contentLength == 0)
			throw new BerException(446, "Error decoding.");

		int index = 0;
		for (int length = contentLength; length > 0;)
		{
			int sid = 0;
			while (true)
			{
				if (length == 0)
					throw new BerException(446, "Error decoding.");
				int b = content[index++] & 0xff;

				// Checks the top seven bits before shifting, so no bits are lost and the value
				// stays within 32 bits.
				if ((sid & 0xfe000000) != 0)
					throw new BerException(446, "Error decoding: subidentifier too loong.");

				sid = (sid << 7) + (b & ~0x80);
				--length;
				// A clear high bit ends the subidentifier. For example, bytes 2A 86 48 give 42 and
				// (6 << 7) + 72 = 840.
				if ((b & 0x80) ==0)
					break;
			}
			if (curIndex == MaxObjID)
				throw new BerException(446, "Error decoding: MaxObjID value ("+MaxObjID+") has been reached.");

			objId[curIndex++] = sid;
		}

		int out[] = new int[curIndex];
		System.arraycopy(objId, 0, out, 0, curIndex);

		int sid = out[1];
		// The 42 from the example splits into 1 and 2, giving "1.2.840".
		out[0] = sid / 40;
		out[1] = sid % 40;

		return out;
	}

	private static String toDottedString(int[] arraySubId)
	{
		StringBuffer strBuff = new StringBuffer();
		int arylen = arraySubId.length;

		for (int i = 0; i < arylen; ++i)
		{
			// The mask prints values at or above 2^31 as unsigned numbers instead of negatives.
			long value = 0xffffffffL & arraySubId[i];
			strBuff.append(value);

			if (i < (arylen - 1))
				strBuff.append('.');
		}
		return strBuff.toString();
	}
	String oid;
}
