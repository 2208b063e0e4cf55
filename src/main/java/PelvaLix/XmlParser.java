/*
 * Parses a whole document from a char array in one loop: scanToken gathers characters up to the
 * next delimiter, and parse acts on that delimiter by the current state, opening, filling and
 * closing TagNode entries on nodeStack. The finished tree hangs from root, with children keyed by
 * tag name and repeats suffixed [1], [2] and so on. selectOrList then walks that tree by a
 * slash-separated path. Failures come back as numeric codes from parseDocument. Fields such as
 * root and nodeStack are not reset between calls, so each instance parses one document.
 */
package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * Hand-written XML reader that builds a tree of its own nodes in one pass. It keeps the last five
 * characters in a ring buffer so that sequences such as "</", "/>", "?>", "<!--" and "-->" can be
 * recognised by looking back.
 */
public class XmlParser
{
	public static int SUCCESS_CODE = 0;
	public static int BASE_ERROR_CODE = 101;

	private static int STATE_TEXT = 1;
	private static int STATE_TAG_NAME = 2;
	private static int STATE_CLOSE_TAG = 3;
	private static int STATE_TAG_BODY = 4;
	private static int STATE_DECLARATION = 5;
	private static int STATE_COMMENT = 6;
	private static int STATE_ATTR_NAME = 7;
	private static int STATE_ATTR_VALUE_START = 8;
	private static int STATE_ATTR_VALUE = 9;

	private int state = STATE_TEXT;
	/**
	 * tokenStart is the next input position to scan; bufferIndex moves in step with it so the ring
	 * holds the last five input characters.
	 */
	private int tokenStart;
	private int bufferIndex;

	private String token = "";
	private String attrName;
	/**
	 * Read back with (bufferIndex + 4) % 5 for the previous character, + 3 for two back and + 2
	 * for three back.
	 */
	private char [] ringBuffer;
	private int length;

	private String text = null;

    private TagNode currentNode;
    private Stack nodeStack;
	private TagNode root;

	private void scanToken(char []xmlString)
	{
        int pos = tokenStart;

		while(pos < length)
		{
			ringBuffer[bufferIndex % 5] = xmlString[pos];

			switch(ringBuffer[bufferIndex % 5])
			{
				case '<':
				case '?':
				case '>':
				case 9:// tab
				case '/':
				case 10: // newline
				case 13: // carriage return
				case ' ':
				case '=':
				case '"':
				case '-':
				{
					// The text before the delimiter is added to token, and tokenStart is left on
					// the delimiter so parse sees it through the ring.
					token = token.concat(String.copyValueOf(xmlString, tokenStart, pos - tokenStart));
					tokenStart = pos;
					return;
				}
			}

			pos++;
			bufferIndex++;
		}

		// At end of input the tail is added, and tokenStart and bufferIndex step back one so the
		// increments in parse end the loop with the ring still on the last character, which
		// matches no delimiter case.
		token = token.concat(String.copyValueOf(xmlString, tokenStart, pos - tokenStart));
		tokenStart = pos - 1;
		bufferIndex--;
	}

    private boolean isWhitespace(char c)
	{
		if(c != ' ' && c != '\t' && c != '\n' && c != '\r')
		{
			return false;
		}

		return true;
	}

    private boolean isBlank(String value)
	{
		for(int i = 0; i < value.length(); i++)
		{
			if(!isWhitespace(value.charAt(i)))
			{
				return false;
			}
		}

		return true;
	}

	private void openTag(String tagName) throws XmlException
	{
		TagNode newNode = new TagNode();

		newNode.name = tagName;

		// An empty stack means a top-level tag; a second one after the root has closed gives code
		// 6.
		if(nodeStack.size() == 0)
		{
			if(root != null)
			{
				throw new XmlException(6, "The document cannot have more than one root tag");
			}

			root = newNode;
			newNode.parent = null;
		}
		else
		{
			TagNode parent = (TagNode)nodeStack.peek();

			newNode.parent = parent;

			if(parent.children == null)
			{
				parent.children = new Hashtable();
			}

			String key = tagName;
			// Repeated sibling names get keys name, name[1], name[2] in document order, so the
			// third <item> is stored as item[2].
			for(int counter = 0;parent.children.containsKey(key); counter++, key = tagName + "[" + counter + "]");
			// Opening a child drops any text already set on the parent.
			parent.text = null;
			parent.children.put(key, newNode);
		}

        nodeStack.push(newNode);
	}

	/*
	 * Sets the text body of the node on top of the stack.
	 */

	private void setNodeText(String text) throws XmlException
	{
		try
		{
			TagNode node = (TagNode)nodeStack.peek();
			node.text = text;
		}
		catch (Exception e)
		{
			throw new XmlException(7,"The format of the document is not correct");
		}
	}

	private void addAttribute(String key, String value) throws XmlException
	{
		try
		{
			TagNode node = (TagNode)nodeStack.peek();

			if(node.attributes == null)
			{
				node.attributes = new Hashtable();
			}

			node.attributes.put(key, value);
		}
		catch (Exception e)
		{
			throw new XmlException(7,"The format of the document is not correct");
		}
	}


	private void closeEmptyTag() throws XmlException
	{
		closeTag(null);
	}

	private void closeTag(String tagName) throws XmlException
	{
		try
		{
			// An empty stack and a closing name that differs from the open tag both leave as code
			// 8, because the catch below takes every exception.
			TagNode currentNode = (TagNode)nodeStack.pop();
			if((!As2Util.isNullOrEmpty(tagName)) && (!currentNode.name.equals(tagName)))
			{
				/*
				 * See an example like this and that is not allowed in XML.
				 *
					<fileInfo><dev>0</dev><ino>63940165</ino></userInfo></fileInfo>
				 *
				 */
				throw new XmlException(9, "Netsted tags not allowed in xml.");
			}
		}
		catch (Exception e)
		{
			throw new XmlException(8,"The format of the document is not correct");
		}
	}

	private void parse(char [] xmlString) throws XmlException
	{
		do
		{
			scanToken(xmlString);

			switch(ringBuffer[bufferIndex % 5])
			{
				case '<':
				{
					// Text before '<' is allowed only in body or text state, or when blank; text
					// gathered in text state, such as after a closing tag, is then dropped.
					if(state != STATE_TAG_BODY && state != STATE_TEXT && (!isBlank(token)))
					{
						throw new XmlException(2, "You cannot start a tag here.");
					}

					if(state == STATE_TAG_BODY)
					{
						// Body text is stored on the open tag when the next tag starts, so
						// <a>hi</a> gives node a the text hi and <a></a> an empty string.
						setNodeText(token);
					}

					state = STATE_TAG_NAME;
					token = "";

					break;
				}
				case '/':
				{
					// A slash right after '<' starts a closing tag; otherwise it joins the token.
					if(ringBuffer[(bufferIndex + 4) % 5] == '<')
					{
						state = STATE_CLOSE_TAG;
						token = "";
					}
					else
					{
						token += ringBuffer[bufferIndex % 5];
					}
					break;
				}
				case ' ':
				case '\n':
				case 9:// tab
				case 13: // carriage return
				{
					// Whitespace after a tag name opens the tag and moves to attribute names; in
					// body text or quoted values it is kept, and in any other state ignored.
					if(state == STATE_TAG_NAME)
					{
						if(token.equals(""))
						{
							throw new XmlException(1,"Identifier name cannot start with space.");
						}
						openTag(token);
						state = STATE_ATTR_NAME;
						token = "";
					}
					else if(state == STATE_TAG_BODY || state == STATE_ATTR_VALUE)
					{
						token += ringBuffer[bufferIndex % 5];
					}

					break;
				}
				case '>':
				{
					if(state == STATE_TAG_NAME)
					{
						// For <a/> the token is a/ here: the tag is opened and closed at once and
						// parsing returns to text state.
						if(ringBuffer[(bufferIndex + 4) % 5] == '/')
						{
							// The '/' case above appended the slash to the name; drop it.
							token = token.substring(0, token.length() - 1);
							openTag(token);
							closeTag(token);
							state = STATE_TEXT;

						}
						else
						{
							openTag(token);
							state = STATE_TAG_BODY;
						}
						token = "";
					}
					else if(state == STATE_CLOSE_TAG)
					{
						closeTag(token);
						token = "";
						state = STATE_TEXT;
					}
					else if(state == STATE_DECLARATION)
					{
						// A declaration ends only at ?>; a bare '>' inside it gives code 3.
						if(ringBuffer[(bufferIndex + 4) % 5] != '?')
						{
							throw new XmlException(3, "Did not complete the declaration");
						}
						else
						{
							token.substring(0, token.length() - 1);
							token = "";
							state = STATE_TEXT;
						}
					}
					else if(state == STATE_COMMENT)
					{
						// A comment ends only at -->, checked from the two characters before '>'.
						if(ringBuffer[(bufferIndex + 4) % 5] != '-' ||  ringBuffer[(bufferIndex + 3) % 5] != '-')
						{
							throw new XmlException(4, "Did not complete the comment");
						}
						else
						{
							token.substring(0, token.length() - 2);
							token = "";
							state = STATE_TEXT;
						}
					}
					else if(state == STATE_ATTR_NAME)
					{
						// An attribute list ending in /> closes the tag without a body, as in <a
						// x="1"/> or <a />.
						if(ringBuffer[(bufferIndex + 4) % 5] == '/')
						{
							closeEmptyTag();
							state = STATE_TEXT;
						}
						else
						{
							state = STATE_TAG_BODY;
						}

						token = "";
					}

					break;
				}
				case '=':
				{
					if(state == STATE_ATTR_NAME)
					{
						attrName = token;
						token = "";
					}
					else if(state == STATE_TAG_BODY || state == STATE_ATTR_VALUE)
					{
						token += ringBuffer[bufferIndex % 5];
					}
					break;
				}
				case '"':
				{
					// Only double quotes delimit values: the opening quote starts the value and
					// the closing one stores attrName with the gathered token.
					if(state == STATE_ATTR_NAME)
					{
						state = STATE_ATTR_VALUE;
						token = "";
					}
					else if(state == STATE_ATTR_VALUE)
					{
						addAttribute(attrName, token);
						attrName = "";
						token = "";
						state = STATE_ATTR_NAME;
					}
					else if(state == STATE_TAG_BODY)
					{
						token += ringBuffer[bufferIndex % 5];
					}

					break;
				}
				case '-':
				{
					// Entered on the second dash of <!--, found by looking one, two and three
					// characters back.
					if(ringBuffer[(bufferIndex + 4) % 5] == '-' && ringBuffer[(bufferIndex + 3) % 5] == '!' && ringBuffer[(bufferIndex + 2) % 5] == '<')
					{
						state = STATE_COMMENT;
						token = "";
					}
					else
					{
						token += ringBuffer[bufferIndex % 5];
					}
					break;
				}
				case '?':
				{
					// <? starts a declaration such as an XML prolog, whose content is skipped.
					if(ringBuffer[(bufferIndex + 4) % 5] == '<')
					{
						state = STATE_DECLARATION;
						token = "";
					}
					else
					{
						token += ringBuffer[bufferIndex % 5];
					}
					break;
				}
			}

			tokenStart++;
			bufferIndex++;
		}
		while(tokenStart < length);
	}

    public XmlParser()
	{
		length = 0;
		bufferIndex = 0;
		tokenStart = 0;
		ringBuffer = new char[5];
		root = null;
		nodeStack = new Stack();
	}

    public int parseFile(RSBContext context, String fileName) throws RSBException
    {
        byte [] bufferData = As2Util.readBytes(context, fileName);

        // The bytes become a String with the platform default charset.
        return parseDocument(new String(bufferData));
    }

    private int parseDocument(String fileData)
    {
        int errorCode  = SUCCESS_CODE;

        try
		{
            char [] xmlStringArray = fileData.toCharArray();
            length = xmlStringArray.length;
            if(length > 0)
            {
                parse(xmlStringArray);
            }
            // An empty document, or one whose tags are not all closed, is not well formed.
            if(root == null || nodeStack.size() > 0)
            {
                throw new XmlException(7, "The format of the document is not correct");
            }
        }
        catch(XmlException xmlException)
        {
            // Only XmlException is caught here; its code is returned, so callers test the result
            // against SUCCESS_CODE.
            errorCode = xmlException.code;
        }

        return errorCode;
    }

    public void select(String path) throws XmlException
    {
        // Type 0 stores the node's text and the node itself for getText; the returned array is
        // null.
        selectOrList(path, 0);
    }

    public String[] selectOrList(String path, int getType) throws XmlException
    {
        int i = 0;

        String[] result = null;
        StringTokenizer tokens = new StringTokenizer(path, "/");
        TagNode node = null;

        try
        {
            while(tokens.hasMoreTokens())
            {
                // The first path part must name the root itself, so a path into <doc><a/></doc> is
                // doc/a.
                if(i++ == 0)
                {
                    // search for root level key.
                    String key = tokens.nextToken();
                    node = root;

                    if(root == null || (!root.name.equals(key)))
                    {
                        throw new XmlException(10, "Invalid root element." + key);
                    }

                    continue;
                }

                String pathChild = tokens.nextToken();

                // search for keys in his children
                node = node.children == null ? null : (TagNode)node.children.get(pathChild);

                if(node == null)
                {
                    throw new XmlException(10, "No such element " + pathChild);
                }
            }

            // Got the node finally. From here, Get whatever required.
            Vector vector = new Vector();

            // Type 1 lists child names, renumbering repeats with the same [n] scheme; the order
            // comes from Hashtable enumeration, not from the document.
            if(getType == 1)
            {
                if(node.children != null)
                {
                    Enumeration keys = node.children.keys();

                    while(keys.hasMoreElements())
                    {
                        TagNode childNode = (TagNode)node.children.get(keys.nextElement());
                        String key = childNode.name;

                        i = 0;
                        while(vector.contains(key))
                        {
                            i++;
                            key = childNode.name + "[" + i + "]";
                        }

                        vector.add(key);
                    }

                    result = new String[vector.size()];
                    Enumeration vectorValues = vector.elements();
                    i = 0;
                    while(vectorValues.hasMoreElements())
                    {
                        result[i++] = (String)vectorValues.nextElement();
                    }
                }
            }
            else
            {
                text = node.text;
                currentNode = node;
            }
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            throw new XmlException(9, "Invalid index no such element at path " + path);
        }

        return result;
    }

    public String getText()
    {
        // Holds the text chosen by the last select, or null before any.
        return text;
    }

	/**
	 * XmlParser's own tree node: a name, a text, attributes and children by key (not the XmlNode
	 * that XmlDocument builds).
	 */
	private static class TagNode
	{
		String name;
		/**
		 * Set from the body text when the next tag starts, and null once the node has a child.
		 */
		String text;
		TagNode parent;
		Hashtable children;
		Hashtable attributes;
	}
}
