package PelvaLix;

import belvomex.RSBException;

/**
 * Operation error of the connector library.
 */
public class ConnectorException extends RSBException
{
   public ConnectorException(String message)
   {
      super("connector", message);
   }
}
