package com.jaltemex.midp2;

import javax.microedition.lcdui.Image;

/**
 * A social-network contact who uses the app but is not a friend yet, with the profile shown for
 * the network.
 */
public final class SocialInvite
{
  public String socialName;
  public long jaltemexId;
  public Profile profile;

  public static final class Profile
  {
    public String name;
    public Image image;
  }
}
