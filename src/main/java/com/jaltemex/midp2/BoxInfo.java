/*
 * Holds one box's identity, name, counts, share key and an optional item list and Registration
 * details, as plain public fields. toString gives a one-line dump for logs.
 */
package com.jaltemex.midp2;

import java.util.Vector;

public class BoxInfo
{
    public long boxId = 0;
    public String boxName;
    public int status = 0;
    public int itemCount = 0;
    public int sortOrder = 0;
    public long srcRuntime = 0;
    public boolean hasPricedItems = false;
    public String shareKey;
    public Vector items = null;

    public Registration details = null;
    
    public String toString()
    {
       // Leaves out status, sortOrder, items and details.
       return "Boxname:" + boxName + ", BoxId:" + boxId + ", Sharekey:" + shareKey + ", Items:" +itemCount+", SrcRuntime:"+srcRuntime+", hasPricedItems:" + hasPricedItems;
    }
}
