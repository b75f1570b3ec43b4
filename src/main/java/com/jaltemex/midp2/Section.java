/*
 * Pairs a name with a Vector of items; items stays package-visible.
 */
package com.jaltemex.midp2;

import java.util.Vector;

public final class Section
{
  public String name = null;
  Vector items = null;

  public Section(int id, String name, Vector items)
  {
    this.name = name;
    this.items = items;
  }
}
