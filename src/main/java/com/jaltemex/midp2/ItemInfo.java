/*
 * Plain data record for one item's times, size, title and description.
 */
package com.jaltemex.midp2;

public class ItemInfo
{
    public long startTime = 0;
    public long endTime = 0;
    public long createdAt = 0;
    public long updatedAt = 0;
    public long size = 0;
    public String title = null;
    public String description = null;
}
