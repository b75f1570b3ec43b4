/*
 * Holds one feed entry: ids, a type code, owner, thumbnail bytes, a creation time and a growable
 * array of attachments. The constructor stores its arguments and back-dates createdAt by the given
 * age. It then calls updateIcon so that iconId and label match the type. getTypeName maps the same
 * type code to a fixed string key.
 */
package com.jaltemex.midp2;

public class FeedItem {
    public long id = 0L;
    public long parentId = 0L;
    public long lastSeen = 0L;
    public int type = 0;
    public byte[] thumbnail = null;

    public String ownerName = null;
    public long createdAt = 0L;
    public ItemInfo[] attachments = null;
    /**
     * Changed only by updateIcon, and only for type 0.
     */
    public String label = "unknown";
    /**
     * -1 means no icon; types 1 to 3 keep this value.
     */
    public int iconId = -1;

    /**
     * ageMinutes of 5 sets createdAt to now minus 300,000 ms.
     */
    public FeedItem(long id, long parentId, int type, String ownerName, byte[] thumbnail, int paramInt2, int paramInt3, long ageMinutes) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.ownerName = ownerName;
        this.thumbnail = thumbnail;
        this.createdAt = (System.currentTimeMillis() - ageMinutes * 60000L);

        updateIcon();
    }

    /**
     * A type outside 0 to 7 gives an empty string.
     */
    public final String getTypeName() {
        switch (this.type) { case 0:
            return "system_msg";
        case 1:
            return "new_status";
        case 2:
            return "new_name";
        case 3:
            return "new_img";
        case 4:
            return "new_share";
        case 5:
            return "new_files";
        case 6:
            return "new_comments";
        case 7:
            return "new_friendship";
        }
        return "";
    }

    /**
     * Each call copies the old array into a new one that is one slot longer. Adding a third
     * attachment copies two references, so n additions copy n(n-1)/2 references in total.
     */
    public final void addAttachment(ItemInfo attachment)
    {
        if (this.attachments != null) {
            int i = this.attachments.length;
            ItemInfo[] grown = new ItemInfo[i + 1];
            for (int j = 0; j < i; j++)
                grown[j] = this.attachments[j];
            grown[i] = attachment;
            this.attachments = grown;
            return;
        }
        this.attachments = new ItemInfo[] { attachment };
    }

    /**
     * Sets values only for types 0, 4, 5, 6 and 7 and never resets them. After changing type from
     * 4 to 1 and calling this again, iconId stays 2.
     */
    public final void updateIcon()
    {
        if (this.type == 0) {
            this.iconId = 11;
            this.label = "System Message";
        }

        if (this.type == 4)
            this.iconId = 2;
        if (this.type == 5)
            this.iconId = 1;
        if (this.type == 6)
            this.iconId = 23;
        if (this.type == 7)
            this.iconId = 15;
    }

    /**
     * A null array counts as zero attachments.
     */
    public final int getAttachmentCount() {
        if (this.attachments == null) {
            return 0;
        }
        return this.attachments.length;
    }
}
