package PelvaLix;

import java.util.Vector;

/**
 * Class to hold information about a particular header parameter.
 * <p>
 * Note: MimeParameter is abnormally lenient in its handling of header
 * specifications. For example:
 * <ul>
 * <li>MimeParameter ignores comment fields.
 * <li>MimeParameter ignores 'leading' constructs before a parameter list --
 * i.e., anything that occurs before the first semicolon.
 * </ul>
 */
class MimeParameter
{
	/**
	 * Utility routine - return a trimmed substring based on character array.
	 * 
	 * @param source
	 *            Source string
	 * @param start
	 *            Start index (from [start])
	 * @param end
	 *            End index (up to [end - 1])
	 * @param trimWhitespace
	 *            If true, leading and trailing whitespace is trimmed.
	 * @param stripQuotes
	 *            If true, leading and trailing quotation marks are removed.
	 * 
	 * @return A trimmed substring.
	 */
	private static String trimmedSubstring(char[] source, int start, int end,
			boolean trimWhitespace, boolean stripQuotes)
	{
		// Whitespace is trimmed before quotes are stripped, so ` "abc" ` yields abc.
		if (trimWhitespace)
		{
			for (; start < source.length
					&& Character.isWhitespace(source[start]); ++start)
			{ }
			for (; end > start && Character.isWhitespace(source[end - 1]); --end)
			{ }
		}

		if (stripQuotes)
		{
			// The two quotes are removed independently, so an unmatched quote is still dropped,
			// e.g. "abc gives abc.
			if (start < end && source[start] == '"')
			{
				++start;
			}
			if (start < end && source[end - 1] == '"')
			{
				--end;
			}
		}
		return new String(source, start, end - start);
	}

	/**
	 * Parse a parameter list out of a MIME header field, such as the
	 * Content-Type field.
	 * 
	 * <p>
	 * This is a convenience method which finds and returns all parameters
	 * specified in the field.
	 * 
	 * @param parameterList
	 *            The parameter list to parse. This can come from the Content-Type
	 *            line, etc.
	 * 
	 * @return A Vector of MimeParameter objects.
	 * @exception ProcessingException
	 *                The specification for the parameter list was invalid.
	 */
	public static Vector parseParameters(String parameterList) throws ProcessingException
	{
		return parseParameters(parameterList, ';');
	}

	/**
	 * Decode a MIME element parameter value, which may be encoded. (See RFC 2231.)
	 * @param value Parameter value as retrieved from header.
	 * @param charset Default character set, which is used if none are specified
	 * for the value.
	 * @param language Default language, which is used if none are specified for
	 * the value.
	 * @return A String with no '%' characters.
	 */
	private static String decodeValue(String value, String charset,
			String language)
	{
		// Discard language for now.
		// Percent-decode value.
		byte[] elementData = StringBytes.toBytes(value);
		GrowableBuffer buffer = new GrowableBuffer();
		buffer.setCharset(charset);

		// Each '%' and the two characters after it become one byte, e.g. "a%20b" gives 'a', 0x20,
		// 'b'. Other bytes pass through unchanged.
		for (int p = 0; p < elementData.length;)
		{
			byte b = elementData[p++];
			if (b == '%')
			{
				b = BinaryCodec.parseHexByte(elementData, p);
				p += 2;
			}

			// b contains decoded byte now.
			buffer.append(b);
		}

		// The bytes are decoded with the given charset, which may have been carried over from an
		// earlier section.
		return buffer.getText();
	}

	/**
	 * Parse a parameter list out of a MIME header field, such as the
	 * Content-Type field. The user can specify a nonstandard separator.
	 * 
	 * <p>
	 * This is a convenience method which finds and returns all parameters
	 * specified in the field.
	 * 
	 * @param parameterList
	 *            The parameter list to parse. This can come from the Content-Type
	 *            line, etc.
	 * @param separator
	 *            The character used to separate parameters.
	 * 
	 * @return A Vector of MimeParameter objects.
	 * @exception ProcessingException
	 *                The specification for the parameter list was invalid.
	 */
	public static Vector parseParameters(String parameterList, char separator)
			throws ProcessingException
	{
		Vector parameters = new Vector();

		// State of the state machine.
		// 0 - Parsing parameter name (before the equal sign).
		// 1 - Parsing parameter value.
		int state = 0;
		// A parameter's text runs from startPosition up to the character ending it, taken without
		// the delimiter.
		int startPosition = 0;
		int endPosition = 0;
		String currentName = "";
		String currentValue = "";
		boolean inQuotedString = false;

		// Character array which is set to the parameter list data.
		char[] source = new char[0];
		if (parameterList != null && parameterList.length() > 0)
		{
			// Initialize character array.
			source = parameterList.toCharArray();
		}

		// Step through custom 'state machine' and find all of the MIME
		// parameters
		// in the header field.
		int p = 0;
		for (; p < source.length; ++p)
		{
			// Get next character to process (for convenience).
			char c = source[p];
			// Process character based on current state.
			switch (state)
			{
			case 0:
				// State 0 always looks for ';', whatever separator is given. Only the value end in
				// state 1 uses separator. Text before the last ';' ahead of an '=' is skipped,
				// e.g. "text/plain; charset=x" gives one parameter named charset.
				if (c == ';')
				{
					startPosition = p + 1;
				}
				else if (c == '=')
				{
					currentName = trimmedSubstring(source, startPosition, p,
							true, false);
					startPosition = p + 1;
					state = 1;
				}
				break;
			case 1:
				if (c == '"')
				{
					// Quotes only toggle a flag, so a separator inside "..." does not end the
					// value. There is no escape handling.
					inQuotedString = !inQuotedString;
				}
				else if (c == separator && !inQuotedString)
				{
					currentValue = trimmedSubstring(source, startPosition, p,
							true, true);
					parameters.addElement(new MimeParameter(currentName,
							currentValue));
					startPosition = p + 1;
					state = 0;
				}
				break;
			}
		}

		// If we ended up with an unterminated parameter, add it now with
		// whatever
		// we've got.
		if (state == 1)
		{
			// A final parameter with no trailing separator is still added, and an empty value
			// gives "".
			currentValue = trimmedSubstring(source, startPosition, p, true,
					true);
			parameters.addElement(new MimeParameter(currentName, currentValue));
		}

		// Now process the encoded parameters, if any.
		String encodingBase = "";
		String charset = "";
		String language = "";
		MimeParameter baseParam = null;

		// Iterate though, but be prepared for the fact that the vector will
		// change under us.
		for (int n = 0; n < parameters.size(); ++n)
		{
			// Get MimeParameter at current position.
			MimeParameter param = (MimeParameter) parameters.elementAt(n);
			String name = param.getName();
			String value = param.getValue();

			// If it's the start of a set of encoded parameters ... (an example
			// is
			// TITLE*0*, TITLE*1*, TITLE*2*)
			int starIndex = name.indexOf("*0");
			// starIndex > 0 ignores a name that starts with "*0". For TITLE*0*, encodingBase is
			// "TITLE*" and the name becomes TITLE.
			if (starIndex > 0)
			{
				// Save base name (without the 0).
				encodingBase = name.substring(0, starIndex + 1);
				baseParam = param;
				// Change the param name to the base name only. (No number
				// and no asterisk.)
				param.setName(name.substring(0, starIndex));
			}

			// Decode the parameter if it's encoded.
			if (name.endsWith("*"))
			{
				// Strip the '*' off the name.
				if (starIndex < 0)
				{
					// Section starts were already renamed above, so only a lone trailing '*' is
					// stripped here.
					param.setName(name.substring(0, name.length() - 1));
				}

				// If charset was specified, extract it and also language.
				int firstQuote = value.indexOf('\'', 0);
				int secondQuote = value.indexOf('\'', firstQuote + 1);

				// If we found the right markup, save off values and strip
				// character set header (language name is discarded).
				// If they're blank, used the values from the last section we
				// had.
				if (firstQuote > 0 && secondQuote > firstQuote)
				{
					charset = value.substring(0, firstQuote);
					language = value.substring(firstQuote + 1, secondQuote);
					value = value.substring(secondQuote + 1);
				}

				// Replace the parameter's value with a decoded string.
				value = decodeValue(value, charset, language);
				param.setValue(value);
			}

			// Later sections are appended in list order, not by section number, and are then
			// removed. For example TITLE*0*=a, TITLE*1*=b gives TITLE=ab. A non-starred section is
			// appended undecoded.
			if (baseParam != null && starIndex < 0)
			{
				if (name.startsWith(encodingBase))
				{
					// Add param data to base.
					baseParam.setValue(baseParam.getValue() + value);
					// Remove the parameter from the list.
					parameters.removeElementAt(n);
				}
				else
				{
					// No longer processing a set of parameters.
					baseParam = null;
					// The --n below also applies here. The same element is examined again with
					// baseParam cleared, so it can start a new set.
					encodingBase = "";
				}

				// Decrement loop counter -- back up.
				--n;
			}
		}

		return parameters;
	}

	/**
	 * Create a MimeParameter using raw data.
	 * 
	 * <p>
	 * No attempt is made to interpret or condition the data.
	 * 
	 * @param name
	 *            The parameter name.
	 * @param value
	 *            The parameter value.
	 */
	public MimeParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Set the parameter name.
	 * 
	 * @param in
	 *            New value.
	 */
	public void setName(String in)
	{
		name = in;
	}

	/**
	 * Return the name of the parameter.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the parameter value. This value is set, without verifying it for
	 * correctness.
	 * 
	 * @param in
	 *            New value.
	 */
	public void setValue(String in)
	{
		value = in;
	}

	/**
	 * Return the value of the parameter.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Compare this MimeParameter's name with the given name. This returns true
	 * if the two names are equal (ignoring case).
	 * 
	 * @param compare
	 *            The string to compare.
	 * @return true The two names are the same (ignoring case). false The two
	 *         names are different.
	 */
	public boolean matchesName(String compare)
	{
		// compare must not be null. A null name simply gives false.
		return compare.equalsIgnoreCase(name);
	}

	/**
	 * Return a string representation of this MimeParameter.
	 */
	public String toString()
	{
		return name + "=\"" + value + "\"";
	}

	/**
	 * The parameter's name.
	 */
	private String name = "";

	/**
	 * The parameter's value.
	 */
	private String value = "";
}
