package PelvaLix;

/**
 * Exception carrying an error code and text.
 */
class CodedException extends BerException
{
    /**
     * Adds no state; code and text go straight to BerException.
     */
    CodedException(int code, String errorText)
        {super(code, errorText);}

    /**
     * Keeps the inner cause.
     */
    CodedException(Throwable inner, int code, String errorText)
        {super(inner, code, errorText);}
}
