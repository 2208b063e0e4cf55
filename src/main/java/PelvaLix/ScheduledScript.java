/*
 * Holds one scheduled script: name, script text, last run time, run interval and named inputs.
 * load reads these from XML and toXml writes them back. Every setter marks the object dirty, and
 * load clears the flag at its end. Until something changes, toXml therefore returns the loaded XML
 * unchanged instead of rebuilding it.
 */
package PelvaLix;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScheduledScript
{
	private boolean dirty = false;
	public String name = "";
	public String script = "";
	public String xml = "";
	public DateTimeValue lastRunTime = DateTimeValue.create();
	public long runInterval = 0;
	/**
	 * Keys are lower-cased input names and values are the XML text of each input element; see
	 * addScriptInput.
	 */
	public Hashtable scriptInputs = new Hashtable();

	public void load( belvomex.RSBContext context, String scheduledScriptXml ) throws belvomex.RSBException
	{
		xml = scheduledScriptXml;
		// The root element's name becomes the script's name; the loop then visits positions 1 to
		// nav.count() under the root through 1-based paths such as /[1]/[2]/.
		XPathNavigator nav = new XPathNavigator( context, scheduledScriptXml );
		nav.moveTo( "/" );
		setName( nav.currentName() );

		int count = nav.count();

		for ( int i = 1; i <= count; i++ )
		{
			nav.moveTo( "/[1]/[" + i + "]/" );

			// Children with other names are ignored; a ScriptInputs child adds each of its own
			// children as an input named after that element.
			if ( nav.currentName().equals( "LastRun" ) )
				setLastRun( nav.currentXml() );
			else if ( nav.currentName().equals( "RunInterval" ) )
				setRunInterval( nav.currentXml() );
			else if ( nav.currentName().equals( "Script" ) )
				setScript( nav.currentXml() );
			else if ( nav.currentName().equals( "ScriptInputs" ) )
			{
				for ( int j = 1, z = nav.count(); j <= z; j++ )
				{
					nav.moveTo( "/[1]/[" + i + "]/[" + j + "]/" );
					addScriptInput( nav.currentName(), nav.currentXml() );
				}
			}
		}

		// Reset last because each setter called above set dirty.
		dirty = false;
	}

	public String getLastRun()
	{
		return lastRunTime.format("s");
	}

	public void setLastRun( String lastRun ) throws belvomex.RSBException
	{
		try
		{
			lastRunTime = DateTimeValue.parse( lastRun );
		}
		catch ( Exception ex )
		{
			throw new As2Exception( ex );
		}

		dirty = true;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String objectName ) throws belvomex.RSBException
	{
		name = objectName;
		dirty = true;
	}

	public String getRunInterval()
	{
		return As2Util.formatDuration( runInterval );
	}

	public void setRunInterval( String time ) throws belvomex.RSBException
	{
		runInterval = As2Util.parseDuration( time );
		dirty = true;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String scriptContents ) throws belvomex.RSBException
	{
		script = scriptContents;
		dirty = true;
	}

	public Hashtable getScriptInputs()
	{
		return scriptInputs;
	}

	public void addScriptInput( String name, String value ) throws belvomex.RSBException
	{
		// Inputs with an empty name are dropped; a repeated name in any letter case replaces the
		// earlier value, because keys are lower-cased.
		if ( As2Util.isEmpty( name ) )
			return;

		scriptInputs.put( name.toLowerCase(), value );
		dirty = true;
	}

	public String toXml( String indentXml )
	{
		// A non-empty loaded XML with no change since load is returned as it is, and indentXml is
		// then ignored.
		if ( xml != null && xml.length() > 0 && !dirty )
			return xml;
		else
		{
			String elementName = getName();

			// Without a name there is no element to write, so the result is the empty string.
			if ( As2Util.isEmpty( elementName ) )
				return "";

			if ( indentXml == null )
				indentXml = "";

			StringBuffer sb = new StringBuffer();
			sb.append( indentXml ).append( "<" ).append( elementName ).append( ">" ).append( As2Util.NEWLINE );
			sb.append( indentXml ).append( "  " ).append( toXmlElement( "LastRun", getLastRun() ) );
			sb.append( indentXml ).append( "  " ).append( toXmlElement( "RunInterval", getRunInterval() ) );
			sb.append( indentXml ).append( "  " ).append( toXmlElement( "Script", getScript() ) );

			// The ScriptInputs block is written only when the script text is non-empty and at
			// least one input exists; element names are the lower-cased keys, in Hashtable
			// enumeration order.
			if (script != null)
			{
				if (script.length() > 0)
				{
					if (scriptInputs.size() > 0)
					{
						sb.append(indentXml).append("  ").append("<").append("ScriptInputs").append(">").append(As2Util.NEWLINE);

						for ( Enumeration en = scriptInputs.keys(); en.hasMoreElements(); )
						{
							String name = en.nextElement().toString();
							String value = scriptInputs.get( name ).toString();
							sb.append( indentXml ).append( "  " ).append( "  " ).append( toXmlElement( name, value ) );
						}

						sb.append( indentXml ).append( "  " ).append( "</" ).append( "ScriptInputs" ).append( ">" ).append( As2Util.NEWLINE );
					}
				}
			}

			sb.append( indentXml ).append( "</" ).append( elementName ).append( ">" ).append( As2Util.NEWLINE );
			return sb.toString();
		}
	}

	/**
	 * Writes name and value as they are and ends with As2Util.NEWLINE, e.g. ("Script", "x") gives
	 * <Script>x</Script> plus a newline.
	 */
	public static String toXmlElement( String name, String value )
	{
		return "<" + name + ">" + value + "</" + name + ">" + As2Util.NEWLINE;
	}
}
