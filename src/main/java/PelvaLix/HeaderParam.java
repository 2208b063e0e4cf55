package PelvaLix;

import java.util.Vector;

// HeaderParam represents a parameter with a name and a value
// Multiple HeaderParam values can be chained together using a semicolon separator

class HeaderParam {

    private String name = "";
    private String value = "";


    // trim starting at startIndex up to but not including
    // endIndex the character array contained in chars stripping quotes if stripQuotes
    // and trimming whitespace if trimWhitespace


    private static String trimSlice(char[] chars, int startIndex, int endIndex, boolean trimWhitespace, boolean stripQuotes) {
        // Whitespace is trimmed before quotes, so ' "a" ' yields a. At most one quote is removed
        // at each end, and only if one is there.
        int spos = startIndex;
        int epos = endIndex;

        if (trimWhitespace) {
            while (spos < chars.length && Character.isWhitespace(chars[spos]))
                spos++;

            while (epos > spos && Character.isWhitespace(chars[epos - 1]))
                epos--;
        }

        if (stripQuotes) {
            if (spos < epos && chars[spos] == '\"')
                spos++;

            if (spos < epos && chars[epos - 1] == '\"')
                epos--;
        }

        return new String(chars, spos, epos - spos);
    }

    /**
     * The same as parseParams with ';' as the separator.
     */
    public static Vector parseList(String inputString) throws BerException {
        return parseParams(inputString, ';');
    }

    /**
     * Each '%' takes the next two characters as one hex byte, and other bytes pass through
     * unchanged. For example, a%20b gives the bytes a, 0x20, b. The bytes become text in the given
     * charset; lang is not used here.
     */
    private static String decodeValue(String source, String charset, String lang) {
        byte[] bytes = StringBytes.toBytes(source);
        GrowableBuffer buf = new GrowableBuffer();
        buf.setCharset(charset);

        int ipos = 0;
        while (ipos < bytes.length) {
            byte c = bytes[ipos++];
            if (c == '%') {
                c = BinaryCodec.parseHexByte(bytes, ipos);
                ipos += 2;
            }
            buf.append(c);
        }
        return buf.getText();
    }

    /**
     * Builds HeaderParam objects from name=value pairs; text with no '=' before the next ';'
     * produces no entry. It then joins name*0, name*1... parts into one parameter and decodes
     * charset'lang'%XX values for names ending in '*'.
     */
    public static Vector parseParams(String inputString, char separator) throws BerException {
        Vector list = new Vector();  // vector of HeaderParam objects

        // states
        final int readingNamePart = 0;
        final int readingValuePart = 1;

        int state = readingNamePart;  // currently reading the name part
        int spos = 0;                 // position at start of part (possibly white space)
        int epos = 0;                 // position after end of part
        String name = "";             // name from previous name part
        String value = "";            // value from previous value part
        int quotesCount = 0;          // 1 while inside a quoted string, 0 otherwise;
        // a separator inside quotes is part of the value string

        // convert input string to a character array

        char[] chars = new char[0];
        if (inputString != null && inputString.length() > 0)
            chars = inputString.toCharArray();

        // idea is to avoid trimming the whitespace just yet until we
        // see an equals sign or the separator character
        // then once we see one, we can trim the tokens just found

        // parse the list of parameter names and values

        for (epos = 0; epos < chars.length; epos++) {
            char c = chars[epos];
            switch (state) {
                // In the name part a ';' always restarts the name, even when the separator is
                // another character. Names are trimmed but not unquoted.
                case readingNamePart:

                    // a semicolon restarts the name part

                    if (c == ';')
                        spos = epos + 1;

                        // at the end of a name part?

                    else if (c == '=') {
                        // trim the whitespace and extract the name

                        name = trimSlice(chars, spos, epos, true, false);

                        state = readingValuePart;
                        spos = epos + 1;
                    }

                    break;

                case readingValuePart:

                    // Quotes toggle only in the value part, so a separator between quotes stays in
                    // the value. For example, a="x;y";b=1 gives a=x;y and b=1.
                    if (c == '\"') {
                        // update the quotesCount flag

                        quotesCount = quotesCount == 0 ? 1 : 0;
                    } else if (c == separator && quotesCount == 0) {
                        // trim the whitespace and extract the value

                        value = trimSlice(chars, spos, epos, true, true);

                        // create new HeaderParam object and add it to the list

                        list.addElement(new HeaderParam(name, value));

                        state = readingNamePart;
                        spos = epos + 1;
                    }


                    break;
            }
        }

        // terminate the last name/value pair if required

        if (state == readingValuePart) {
            // trim the whitespace and extract the value

            value = trimSlice(chars, spos, epos, true, true);

            // create new HeaderParam object and add it to the list

            list.addElement(new HeaderParam(name, value));
        }

        // scan the list for parameters with names that exactly match paramaters*# and same for parameters*#*

        String encodingBase = "";
        String charset = "";
        String lang = "";
        HeaderParam baseParam = null;

        // Example: title*0="ab"; title*1="cd" becomes one parameter named title with the value
        // abcd.
        for (int i = 0; i < list.size(); i++) {
            HeaderParam param = (HeaderParam) list.elementAt(i);

            String pname = param.getName();
            String pvalue = param.getValue();

            // Only a "*0" after at least one character opens a group, and the parameter keeps the
            // text before it as its name.
            int pos = pname.indexOf("*0");

            if (pos > 0) {
                encodingBase = pname.substring(0, pos + 1);  // incl the "*"
                baseParam = param;
                param.setName(pname.substring(0, pos));
            }

            if (pname.endsWith("*")) {
                // turn this into a charset/language/quoted

                if (pos < 0)
                    param.setName(pname.substring(0, pname.length() - 1)); // strip off final "*"

                // set charset & lang strings

                int firstQuote = pvalue.indexOf('\'', 0);
                // When the value has no charset'lang' prefix, charset and lang keep their values
                // from the previous extended parameter.
                int secondQuote = pvalue.indexOf('\'', firstQuote + 1);

                // The charset must be non-empty. For example, utf-8'en'a%20b gives charset utf-8,
                // lang en and the value "a b".
                if (firstQuote > 0 && secondQuote > firstQuote) {
                    charset = pvalue.substring(0, firstQuote);
                    lang = pvalue.substring(firstQuote + 1, secondQuote);
                    pvalue = pvalue.substring(secondQuote + 1);
                }

                // decode the %-escaped value

                pvalue = decodeValue(pvalue, charset, lang);
                param.setValue(pvalue);
            }

            if (baseParam != null && pos < 0) {
                // The prefix test includes the '*', so title*1 and title*1* both join the group,
                // and a title*1* value was already decoded above.
                if (pname.startsWith(encodingBase)) {
                    // append pvalue to the value of the first part
                    baseParam.setValue(baseParam.getValue() + pvalue);
                    list.removeElementAt(i);
                } else {
                    baseParam = null;
                    encodingBase = "";
                }
                // Both branches step back. After a removal, the next element has moved into i;
                // after a mismatch, the same element is checked again with no open group.
                i--;
            }
        }

        return list;       // a list of HeaderParams
    }


    /**
     * Names are compared ignoring case.
     */
    public static boolean hasParam(Vector paramList, String name) {
        for (int i = 0; i < paramList.size(); i++) {
            if (((HeaderParam) paramList.elementAt(i)).matchesName(name))
                return true;
        }
        return false;
    }

    /**
     * Returns the first match ignoring case, or an empty string when none matches, so a missing
     * value and an empty value look the same.
     */
    public static String findValue(Vector paramList, String name) {
        for (int i = 0; i < paramList.size(); i++) {
            HeaderParam param = (HeaderParam) paramList.elementAt(i);
            if (param.matchesName(name))
                return param.getValue();
        }
        return "";
    }

    public HeaderParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean matchesName(String name) {
        return name.equalsIgnoreCase(this.name);
    }


    @Override
    public String toString() {
        return name + "=\"" + value + "\"";
    }
}
