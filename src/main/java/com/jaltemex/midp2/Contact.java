/*
 * Pairs a display name, which may be null, with a phone number.
 */
package com.jaltemex.midp2;

/**
 * A phone-book entry.
 */
public final class Contact
{
  public String name;
  public String phone;

  public Contact(String name, String phone)
  {
    this.name = name;
    this.phone = phone;
  }
}
