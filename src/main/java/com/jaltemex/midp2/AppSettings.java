/*
 * Holds the program's global settings in static fields: screen and tile sizes, media directories,
 * soft-key codes and on/off flags. save() writes a subset of them through BinaryBuffer into
 * RecordCache record 5, and load() reads that record back in the same fixed order, so the write
 * and read sequences must stay matched. Screen sizes, useAltKeys, powerSave and isReady are never
 * stored and keep their in-code values. mapKeyCode() uses the screen size, soft-key codes and
 * useAltKeys to turn raw key codes into the MSG_ constants.
 */
package com.jaltemex.midp2;

import javax.microedition.lcdui.Canvas;

public final class AppSettings
{
    /**
     * Negative codes that mapKeyCode returns in place of a raw key; callers compare against these
     * instead of device-specific values.
     */
    public static final int MSG_OK_LEFT = -10001;
    public static final int MSG_BACK_RIGHT = -10002;
    public static final int MSG_CANCEL   = -10003;
    public static final int MSG_SELECT   = -10005;

    public static boolean useAltKeys = false;
    public static int screenHeight = 128;
    public static int screenWidth = 128;
    public static int tileWidth = 32;
    public static int tileHeight = 16;
    public static int iconSize = 32;
    public static int rowHeight = 48;

    public static String musicDir;
    public static String photosDir;
    public static String videosDir;
    public static String memoryCardDir;

    public static boolean autoLogin = true;
    public static boolean fullScreen = false;
  
    public static boolean debugMode = false;
    public static boolean powerSave = false;
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;

    public static boolean isReady = false;

    /**
     * Stored order is four directory strings, left and right soft-key ints, then one byte each for
     * autoLogin, fullScreen and debugMode (1 for true, 0 for false). A new field must be appended
     * here and read at the same position in load().
     */
    public static void save()
    {
        BinaryBuffer bb = new BinaryBuffer();
        bb.writeString(musicDir);
        bb.writeString(photosDir);
        bb.writeString(videosDir);
        bb.writeString(memoryCardDir);
        bb.writeInt(softKeyLeft);
        bb.writeInt(softKeyRight);
        if (autoLogin) bb.writeByte((byte) 1); else bb.writeByte((byte) 0);
        if (fullScreen) bb.writeByte((byte) 1); else bb.writeByte((byte)0);
        if (debugMode) bb.writeByte((byte) 1); else bb.writeByte((byte) 0);
        RecordCache.saveRecord(5, bb.out.toByteArray());
    }

    public static void load()
    {
        byte[] data = RecordCache.loadRecord(5);
        // With no stored record, every field keeps its current value.
        if (data == null) return;
         
        BinaryBuffer bb = new BinaryBuffer(data);
        musicDir = bb.readString();
        photosDir = bb.readString();
        videosDir = bb.readString();
        memoryCardDir = bb.readString();
        softKeyLeft = bb.readInt();
        softKeyRight = bb.readInt();
        // Flags only move away from their defaults: autoLogin turns off on 0, and fullScreen and
        // debugMode turn on on 1. Any other byte keeps the current value.
        byte flag = bb.readByte();
        if (flag==0) autoLogin = false;
        flag = bb.readByte();
        if (flag==1) fullScreen = true;
        flag = bb.readByte();
        if (flag==1) debugMode = true;
    }

    private AppSettings()
    {
    }

    /**
     * Soft keys are checked first, so a configured soft key wins over every fixed code below. With
     * the defaults, -6 gives MSG_OK_LEFT and -7 gives MSG_BACK_RIGHT. A key that matches no rule
     * comes back unchanged.
     */
    public static int mapKeyCode(int key)
    {
    	if (key==softKeyLeft) return MSG_OK_LEFT;
    	else if (key==softKeyRight) return MSG_BACK_RIGHT;
    	
    	// Explicit softkey codes for 640x320 screens
        if ((AppSettings.screenHeight == 640) && (AppSettings.screenWidth == 320))
        {
            // These three fixed codes apply only when the screen is exactly 640 high and 320 wide.
            if (key == -51) return MSG_OK_LEFT;
            else if (key == 27) return MSG_BACK_RIGHT;
            else if (key == -52) return MSG_CANCEL;
        }

        // The select key depends on the mode: with useAltKeys, codes 13 and 10 become MSG_SELECT;
        // otherwise the 5 key does.
        if (AppSettings.useAltKeys)
        {
            if ((key == 13) || (key == 10)) 
            	key = MSG_SELECT;
        }
        else
        {
            if (key == Canvas.KEY_NUM5) key = MSG_SELECT;
        }
        return key;
    }
}
