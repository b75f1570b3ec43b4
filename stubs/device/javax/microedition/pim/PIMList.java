/*
 * Stand-in for the called part of JSR-75 PIM: the contacts read by PIM.openPIMList.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIMList
{
  private final Vector entries;

  PIMList(Vector entries)
  {
    this.entries = entries;
  }

  public Enumeration items() throws PIMException
  {
    return this.entries.elements();
  }

  public void close() throws PIMException
  {
  }
}
