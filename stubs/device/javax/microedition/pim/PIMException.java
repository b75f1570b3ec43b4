/*
 * Stand-in for the called part of JSR-75 PIM.
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
  public PIMException(String message)
  {
    super(message);
  }
}
