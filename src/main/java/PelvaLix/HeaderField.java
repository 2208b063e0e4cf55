package PelvaLix;

/**
 * One header line: a name and a value (a HeaderParam, whose names match ignoring case).
 */
class HeaderField extends HeaderParam
{
   public HeaderField(String name, String value)
   {
      super(name, value);
   }
}
