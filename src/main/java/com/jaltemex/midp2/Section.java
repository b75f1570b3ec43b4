package com.jaltemex.midp2;

import java.util.Vector;

/**
 * Keeps the caller's vector itself, not a copy.
 */
public final class Section
{
  public String name = null;
  Vector items = null;

  public Section(int paramInt, String paramString, Vector paramVector)
  {
    this.name = paramString;
    this.items = paramVector;
  }
}
