/*
 * Represents an element in an XML tree where each node links to its parent, its first and last
 * child and its two neighbouring siblings, so children can be walked in either direction. select
 * resolves a slash-separated path one token at a time, recursing into the matching child for each
 * further token. It relies on matches for names, resolveBinding for namespace prefixes and
 * hasAttribute for attribute predicates. Namespace bindings are looked up on the node first and
 * then through its ancestors.
 */
package PelvaLix;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode extends NodeBase
{
	private XmlNode parent;       // Parent node.
	private XmlNode previousSibling; // Previous sibling.
	private XmlNode nextSibling;     // Next sibling.
	private XmlNode firstChild;      // First child node.
	private XmlNode lastChild;       // Last child node.

	/**
	 * Namespace bindings declared on this element; resolveBinding searches them before the
	 * parent's.
	 */
	Vector bindings;
	Vector attributes;
	
	StringBuffer buffer = new StringBuffer( 16 );

	int startIndex;
	int endIndex;
	
	int matchCount = 0;
	int sourceLine;

	/**
	 * Kept up to date by insertAfter; it sizes the list in getChildren and bounds numeric
	 * predicates in select.
	 */
	private int childCount;
	private boolean isRoot;
	private QualifiedName info;
	
	/**
	 * Builds a root node: no parent, empty binding and attribute lists and an empty QualifiedName.
	 */
	public XmlNode()
	{
		this.bindings = new Vector();
		this.attributes = new Vector();
		this.info = new QualifiedName();
		this.isRoot = true;
	}

	XmlNode( XmlNode parent, QualifiedName info, Vector attributes, Vector bindings, int startIndex, int endIndex )
	{
		this.parent = parent;
		this.info = info;
		this.isRoot = false;
		this.attributes = attributes;
		this.bindings = bindings;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}
	
	public String getName()
	{
		return info.name;
	}
	
	public String getPrefix()
	{
		return info.prefix;
	}
	
	public String getNamespaceUri()
	{
		return info.namespaceUri;
	}

	/**
	 * Recurses to the top ancestor and adds "/" plus each name on the way back, so b under a,
	 * where a has no parent, gives "/a/b".
	 */
	public String getPath()
	{
		String basePath = "";
		if ( parent != null )
		{
			basePath = parent.getPath();
		}

		return basePath + "/" + getName();
	}

	public XmlNode getParent()
	{
		return parent;
	}

	/**
	 * Returns a new Vector of the children from first to last; changing it does not change the
	 * tree.
	 */
	public Vector getChildren()
	{
		Vector results = new Vector( childCount );
		XmlNode child = firstChild;

		while ( child != null )
		{
			results.add( child );
			child = child.nextSibling;
		}

		return results;
	}

	/**
	 * A value equal to either a binding's prefix or its URI yields that URI; the empty string
	 * means nothing up to the root bound it, which select treats as no match.
	 */
	public String resolveBinding( String value )
	{
		for ( int i = 0; i < this.bindings.size(); i++ )
		{
			NamespaceBinding binding = (NamespaceBinding) this.bindings.get( i );

			if ( binding.getPrefix().equals( value ) || binding.getNamespaceUri().equals( value ) )
				return binding.getNamespaceUri();
		}

		if ( ( this.parent != null ) )
			return this.parent.resolveBinding( value );

		return "";
	}

	/** Selects the node matching the remaining path.
	 * 
	 * @param pathEnumerator is the path split by a forward slash (/).
	 * @param parentExists is true when the current token must match this node itself.
	 * @return the XmlNode after trying to match the path, or null.
	 */
	public XmlNode select( StringTokenizer pathEnumerator, boolean parentExists )
	{
		XmlNode found = null;
		// nextToken throws NoSuchElementException when no tokens remain, so callers must pass a
		// path with at least one token.
		String path = pathEnumerator.nextToken();

		if ( path.equals( "." ) ) // Current
		{
			found = this;
		}
		else if ( path.equals( ".." ) ) // Parent
		{
			found = this.parent;
		}
		else
		{
			int predicateBegin = 0;
			int predicateEnd = 0;
			String value = "";
			
			// A predicate is split off the token, e.g. "item[2]" gives path "item" and value "2".
			if ( ( predicateBegin = path.indexOf( "[" ) ) > -1 )
			{
				predicateEnd = path.indexOf( "]", predicateBegin );
				value = path.substring( predicateBegin + 1, predicateEnd ).trim();
				path = path.substring( 0, predicateBegin ).trim();
			}

			int prefixDelim = 0;
			// With ns bound to urn:x, "ns:item" becomes "urn:x/item" before matching.
			if ( ( prefixDelim = path.indexOf( ":" ) ) != -1 )
			{
				String boundUri = this.resolveBinding( path.substring( 0, prefixDelim ).trim() );
				if ( boundUri.length() == 0 )
					return null;
				else if ( !boundUri.endsWith( "/" ) )
					boundUri += "/";

				// Replace the prefix with its namespace, followed by a slash.
				path = boundUri + path.substring( prefixDelim + 1 ).trim();
			}

			// When parentExists, the token must match this node itself.
			if ( ( path.length() > 0 ) && parentExists && !this.matches( path ) )
				return null;

			int index = 0;
			// Predicates are evaluated only when this node has children; otherwise found stays
			// null unless parentExists.
			if ( value.length() > 0 && firstChild != null )
			{
				if ( isNumber( value ) )
				{
					index = parseInt( value );
					// The bound is childCount over all children, not just the matching ones; when
					// this node itself is the match, only [1] is accepted.
					if ( index < 1 || index > childCount )
						return null;

					// Counts down on each matching child and stops at 0: with children a, b, a and
					// token "a[2]", index drops to 1 at the first a, stays at b and reaches 0 at
					// the last a, which is returned. Too few matches leave found null.
					if ( !parentExists )
					{
						found = firstChild;
						int i = 0;
						
						while ( found != null )
						{
							if ( found.matches( path ) )
								index--;

							if ( index == i )
								break;

							found = found.nextSibling;
						}
					}
					else if ( index != 1 )
						return null;
				}
				else if ( value.startsWith( "@" ) ) // Match attribute name and opt. value.
				{
					// Find the end of the attribute name.
					int equalsIndex = value.indexOf( "=", 1 );
					String attrName, attrValue = "";

					// For "@id='x'" equalsIndex is 3, giving name "id"; quotes of the kind that
					// ends the value are stripped from both ends, leaving "x".
					if ( equalsIndex > 1 )
					{
						attrName = value.substring( 1, equalsIndex ).trim();

						predicateBegin = equalsIndex + 1;
						predicateEnd = value.length() - 1;

						char c = value.charAt( predicateEnd );
						if ( c == '"' || c == '\'' )
						{
							while ( predicateBegin < predicateEnd && value.charAt( predicateBegin ) == c )
								predicateBegin++;
						}

						c = value.charAt( predicateEnd );
						if ( c == '"' || c == '\'' )
						{
							while ( predicateEnd >= predicateBegin && value.charAt( predicateEnd ) == c )
								predicateEnd--;
						}

						attrValue = value.substring( predicateBegin, predicateEnd + 1 ).trim();
					}
					else
					{
						// Without "=", attrValue stays empty, so only attributes whose value is
						// the empty string match.
						attrName = value.substring( 1 ).trim();
					}

					if ( !parentExists )
					{
						found = firstChild;

						while ( found != null )
						{
							if ( !found.matches( path ) || !found.hasAttribute( attrName, attrValue ) )
								found = found.nextSibling;
							else
								break;
						}
					}
					else if ( !this.hasAttribute( attrName, attrValue ) )
						return null;
				}
				else if ( value.startsWith( "last()" ) ) // Match last entry for nth-last selector.
				{
					// Walks back from lastChild, skipping index matches: "last()" picks the last
					// match, "last()-1" the one before it, and "last()-" parses as 0.
					index = 0;
					int position = 0;

					if ( ( position = value.indexOf( "-" ) ) > -1 )
					{
						String indexValue = value.substring( position + 1 ).trim();
						
						if ( !isNumber( indexValue ) )
							return null;
						
						index = parseInt( indexValue );
					}

					found = lastChild;
					
					while ( found != null )
					{
						if ( found.matches( path ) )
						{
							if ( index == 0 )
								break;
							index--;
						}

						found = found.previousSibling;
					}
				}
				else
					return null;
			}
			else if ( !parentExists ) // Find the first child matching the path.
			{
				found = firstChild;

				while ( found != null )
				{
					if ( found.matches( path ) )
						break;
					
					found = found.nextSibling;
				}
			}
		}
		
		// When parentExists, the token named this node, so it becomes the result whatever the
		// branches above found.
		if ( parentExists )
		{
			found = this;
		}
		
		// Later tokens are matched against children, so the recursive call passes false.
		if ( pathEnumerator.hasMoreTokens() && found != null )
			return found.select( pathEnumerator, false );

		return found;
	}

	public boolean matches( String path )
	{
		// An empty path or "*" matches any node; other paths are left to QualifiedName.matches.
		if ( path.length() != 0 && !path.equals( "*" ) )
			return this.info.matches( path );
		else
			return true;
	}
	
	private static boolean isNumber( String value )
	{
		for ( int i = 0; i < value.length(); i++ )
		{
			if ( !Character.isDigit( value.charAt( i ) ) )
				return false;
		}
		return true;
	}

	private static int parseInt( String value )
	{
		int sum = 0;
		int position = 0;
		while ( position < value.length() )
		{
			// 48 is the code of '0', so each digit adds its value after the sum shifts one decimal
			// place.
			sum = sum * 10 + (value.charAt( position ) - 48);
			position++;
		}
		return sum;
	}
	
	/**
	 * A prefixed name such as "ns:id" also requires the attribute's prefix to be "ns"; without a
	 * prefix any prefix is accepted. Name and value must both be exactly equal.
	 */
	public boolean hasAttribute( String name, String value )
	{
		String attrNsPrefix = "";
		int colon = name.indexOf( ":" );
		
		if ( colon >= 0 )
		{
			attrNsPrefix = name.substring( 0, colon );
			name = name.substring( colon + 1 );
		}

		for ( int i = 0; i < attributes.size(); i++ )
		{
			XmlAttribute attribute = (XmlAttribute) attributes.elementAt( i );

			if ( ( attrNsPrefix.length() > 0 && !attribute.getPrefix().equals( attrNsPrefix ) )
					|| !attribute.getName().equals( name ) || !attribute.getValue().equals( value ) )
				continue;
			else
				return true;
		}
		
		return false;
	}

	/**
	 * Sets the parent link, then links the child after the current last child, so children keep
	 * the order in which they were appended.
	 */
	public void appendChild( XmlNode child )
	{
		child.parent = this;
		this.insertAfter( this.lastChild, child );
	}

	// Inserts newNode after previousSibling, or at the front when there is no such sibling.
	private void insertAfter( XmlNode previousSibling, XmlNode newNode )
	{
		childCount++;
		// With no children, or no given sibling, the node goes to the front through addChild; the
		// first child of a node always takes this path.
		if ( firstChild == null || lastChild == null || previousSibling == null )
		{
			addChild( newNode );
		}
		else
		{
			XmlNode nextSibling = previousSibling.nextSibling;
			previousSibling.nextSibling = newNode;
			newNode.previousSibling = previousSibling;
			newNode.nextSibling = nextSibling;

			if ( nextSibling == null )
				lastChild = newNode;
		}
	}

	/**
	 * Puts the child at the front and makes it both first and last when the list is empty;
	 * childCount is left to insertAfter.
	 */
	private void addChild( XmlNode child )
	{
		if ( this.firstChild == null )
		{
			this.lastChild = child;
			this.firstChild = child;

			child.nextSibling = null;
			child.previousSibling = null;
		}
		else
		{
			child.nextSibling = this.firstChild;
			this.firstChild.previousSibling = child;
			this.firstChild = child;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
    return super.clone();
	}
}
