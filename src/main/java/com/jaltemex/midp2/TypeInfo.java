/*
 * File type entry with a numeric code and a description; toString prints "code : description".
 */
package com.jaltemex.midp2;

public final class TypeInfo
{
  public String description = null;
  public int code = 0;

  public final String toString() { return Integer.toString(this.code) + " : " + this.description; }
}
