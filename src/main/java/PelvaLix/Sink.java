package PelvaLix;

/**
 * Receives the connector's output: named values with or without a type, status codes, data blocks
 * and text lines.
 */
public interface Sink
{
	public abstract void put( String name, String value );
	
	public abstract void sendStatus( int statusCode, String message );

	public abstract void putWithType( String name, String value, String type );

	public abstract void remove( String name, String type );
	public abstract void sendBlock( byte[] data, String name, String type, String corr, boolean[] last );
	public abstract void sendLine( String line );
}
