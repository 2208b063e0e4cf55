package PelvaLix;

/**
 * Receives the connector's output: named values with or without a type, status codes, data blocks
 * and text lines. It receives an As2Receiver's events (ReceiverListener) through these methods.
 */
public interface Sink extends ReceiverListener
{
	public abstract void put( String name, String value );
	
	public abstract void sendStatus( int statusCode, String message );

	public abstract void putWithType( String name, String value, String type );

	public abstract void remove( String name, String type );
	public abstract void sendBlock( byte[] data, String name, String type, String corr, boolean[] last );
	public abstract void sendLine( String line );

	default void reportError( int code, String message ) { sendStatus( code, message ); }
	default void setHeader( String name, String value ) { put( name, value ); }
	default void recordEntry( String issuer, String serial, String algorithm ) { putWithType( issuer, serial, algorithm ); }
	default void reportWarning( String code, String message ) { remove( code, message ); }
	default void notifyMessage( String message ) { sendLine( message ); }
	default void checkServerCertificate( byte[] certificate, String subject, String issuer, String status, boolean[] accept ) { sendBlock( certificate, subject, issuer, status, accept ); }
}
