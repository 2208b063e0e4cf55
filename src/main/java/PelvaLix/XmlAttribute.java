/*
 * Holds one XML attribute's name, namespace, prefix and value, compares attributes by namespace
 * and local name, and writes itself back out as name=value text.
 */
package PelvaLix;

public class XmlAttribute extends AttributeBase
{
	public XmlAttribute(
		String name, String namespace, String prefix, String value)
	{
		this.name = name;
		this.namespace = namespace;
		this.prefix = prefix;
		this.value = value;
	}
	
	public XmlAttribute()
	{
		name = "";
		namespace = "";
		prefix = "";
		value = "";
	}
	
	// Global name (without any prefix).
	String name;
	String namespace;
	String prefix;
	String value;
	
	public String getName() { return name; }
	public String getPrefix() { return prefix; }

	public String getValue() { return value; }
	
	public boolean matchesName(String qualifiedName)
	{
		if (qualifiedName.indexOf(":")> 0)
		{
			// A colon after the first character marks a prefixed name, so "x:id" matches only
			// prefix x with name id; a leading colon falls through to the bare-name test.
			return qualifiedName.equals(prefix + ":" + name);
		}

		return qualifiedName.equals(name);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Comparing with a String tests the qualified name only.
		if (obj instanceof String)
		{
			return matchesName((String) obj);
		}
		
		if (obj instanceof XmlAttribute)
		{
			XmlAttribute xa = (XmlAttribute) obj;
			
			// Prefix and value are ignored here, which keeps this in line with hashCode below.
			return
				namespace.equals(xa.namespace) &&
				name.equals(xa.name);
		}
		
		return super.equals(obj);
	}
	
	@Override
	public int hashCode()
	{
		return 31 * namespace.hashCode() + name.hashCode();
	}
	
	@Override
	public String toString()
	{
		StringBuffer xml = new StringBuffer();
		
		if (prefix.length() > 0)
		{
			xml.append(prefix + ":");
		}
		
		// Be sure to output using the quotation mark we didn't use.
		char quoteChar = (value.indexOf("\"") >= 0) ?
			'\'' : '\"';
			
		// For prefix x, name id and value 5"x the result is x:id='5"x'.
		xml.append(
			name + "=" + quoteChar + value + quoteChar);
		
		return xml.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
