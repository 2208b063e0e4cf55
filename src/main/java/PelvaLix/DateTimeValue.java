package PelvaLix;

import java.util.Date;

/**
 * A point in time as a scheduled script keeps its last run: read and written in the sortable "s"
 * form (yyyy-MM-ddTHH:mm:ss) by As2Util.
 */
public class DateTimeValue
{
	private Date date;

	private DateTimeValue( Date date )
	{
		this.date = date;
	}

	/**
	 * The current time.
	 */
	public static DateTimeValue create()
	{
		return new DateTimeValue( As2Util.now() );
	}

	public static DateTimeValue parse( String text ) throws Exception
	{
		return new DateTimeValue( As2Util.parseDate( text.trim() ) );
	}

	public Date getDate()
	{
		return date;
	}

	/**
	 * "s" gives the sortable form, anything else is a SimpleDateFormat pattern (As2Util.format).
	 */
	public String format( String spec )
	{
		return As2Util.format( date, spec );
	}
}
