/*
 * Draws a scrolling list of MenuItem rows on a MIDP Graphics and turns key codes into selection
 * moves or chosen items. layout sizes the view and must run before setItems, because it replaces
 * the item vector with an empty one; setItems then numbers the items. Each paint clamps the
 * selection and picks the first row. It then draws the rows that fit, with per-type icons, labels,
 * hints and marquee scrolling, then a scrollbar, then a soft key strip whose left label comes from
 * what the drawn rows report. Many hints are rebuilt on every paint from linked objects, the
 * Session and the MainCanvas passed to setListeners.
 */
package com.jaltemex.midp2;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Utils;

public final class ListMenu {

    private int itemColor = 0x00E0E0E0;
    private int stripeColor = 0x00D0D0D0;
    private static int headerColor = 0x00F9CC64;
    public static int accentColor = 0x009AB2CC;
    private int counter = 0;
    private int selectedColor = 0x009AB2CC;
    private int originX;
    private int originY;
    private int itemWidth;
    private int viewHeight;
    private int viewWidth;
    /**
     * Index of the highlighted row. handleKey moves it; paint clamps it to minIndex..size-1 before
     * drawing.
     */
    public int selectedIndex = 0;
    /**
     * Item drawn at selectedIndex in the latest paint. It is set only when the draw loop reaches
     * that row, so rows drawn before it in a paint compare against the previous value.
     */
    private MenuItem selectedItem = null;
    /**
     * Lowest index the selection may take; only paint enforces it, handleKey does not.
     */
    public int minIndex = 0;
    /**
     * Screen mode that picks soft key labels and extras: 1 shows Help and a marker on the selected
     * row, 2 and 19 offer Comment, 4 enables Accept, 11 limits the centre label, 20 shows
     * Integrate.
     */
    public int mode = 0;
    /**
     * Items in display order; layout replaces it with an empty vector and setItems stores the
     * caller's vector itself.
     */
    public Vector items = null;
    /**
     * Default row height in pixels; layout sets it to two font lines when AppSettings.iconSize is
     * below that, otherwise it stays 32.
     */
    private int itemHeight = 32;
    private int fontHeight = 12;
    /**
     * Estimated rows on screen, used only to centre the selection when picking the first row.
     */
    private int visibleRows = 5;
    final static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private long lastFrameTime = 0;
    private int animationTick = 0;
    /**
     * Top of the soft key strip; -1 until layout runs, and paint draws soft keys only while it is
     * positive.
     */
    private int softKeyY = -1;
    private int softKeyHeight = -1;
    /**
     * Soft key texts. paint recomputes the left one on each non-empty paint; the centre and right
     * ones are set by callers.
     */
    public String leftSoftKeyLabel = null;
    public String rightSoftKeyLabel = null;
    public String centerSoftKeyLabel = null;
    private int dragOrigin = 0;
    private int dragStart = 0;
    private int dragEnd = 0;
    /**
     * 32x32 icon frames; stays null if the image fails to load in the constructor.
     */
    private FrameSprite iconSheet = null;
    /**
     * Distance from row top to the second text line, before the extra 2 px that paint adds.
     */
    private int secondLineOffset = 16;
    /**
     * Scrollbar width, shared by all lists; item rows get the view width minus this.
     */
    public static int scrollbarWidth = 4;
    /**
     * Optional; paint reads folder, photo and share state from it and checks it for null first.
     */
    private MainCanvas listener = null;
    /**
     * Optional source of counts and status texts for flag-driven hints; when null those hints are
     * left as they are.
     */
    private Session dataSource = null;
    /**
     * Time of the last release sweep over all items, limiting it to about once a second.
     */
    private long lastCheckTime = 0;

    public ListMenu(int originX, int originY, int width, int height) {
        // fontHeight has to be read before layout, which derives the minimum row height from it.
        this.fontHeight = font.getHeight();
        this.originX = 0;
        this.originY = 0;
        layout(width, height);

        // A failed icon load is only printed; the list is still built, with iconSheet null.
        try {
            this.iconSheet = new FrameSprite("32px_icons_24bit.png", 32, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the time since createdAt (milliseconds since the epoch) as a short age. Worked
     * cases: 40 s gives "<1min", 90 min gives "1h", 30 h gives "1day", 3 days gives "3days", 7
     * days still gives "7days", and 8 or more whole days give the creation date as day/month/year
     * without zero padding. A createdAt in the future counts as zero age.
     */
    public static String formatAge(long createdAt) {
        long mean = System.currentTimeMillis() - createdAt;

        if (mean < 0) {
            mean = 0;
        }

        // Each unit is the whole elapsed count, not a remainder: 90 min gives hours 1 and minutes
        // 90, so only the largest nonzero unit is used below.
        int days = (int) (mean / (1000 * 60 * 60 * 24));

        int hours = (int) (mean / (1000 * 60 * 60));

        int minutes = (int) (mean / (1000 * 60));

        if (days > 7) {
            Date date = new Date(createdAt);
            // The date is read in the device's default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return new StringBuffer().append(Integer.toString(day)).append("/").append(month).append("/").append(year).toString();
        }

        if (days > 1) {
            return new StringBuffer().append(Integer.toString(days)).append("days").toString();
        }

        if (days == 1) {
            return new StringBuffer().append(Integer.toString(days)).append("day").toString();
        }

        if (hours > 0) {
            return new StringBuffer().append(Integer.toString(hours)).append("h").toString();
        }

        if (minutes > 0) {
            return new StringBuffer().append(Integer.toString(minutes)).append("min").toString();
        }

        return "<1min";
    }

    public final void setListeners(MainCanvas mainCanvas, Session session) {
        this.listener = mainCanvas;
        this.dataSource = session;
    }

    /**
     * Sizes the view and resets the list: items becomes a new empty vector, so setItems must
     * follow any call. Worked case, height 320 with a 12 px font and itemHeight 32: softKeyY is
     * 308, viewHeight 308 and visibleRows 308 / 32 + 1 = 10.
     */
    public final void layout(int width, int height) {
        int mustHeight = 2 * this.fontHeight;

        // When the shared AppSettings.iconSize is under two font lines, it is raised to that and
        // the same value becomes the row height.
        if (AppSettings.iconSize < mustHeight) {
            AppSettings.iconSize = mustHeight;
            this.itemHeight = mustHeight;
        }

        this.viewWidth = width;
        this.itemWidth = width - scrollbarWidth;
        this.viewHeight = height;
        this.items = new Vector();
        // This first value is overwritten below, once the soft key strip is taken off the height.
        this.visibleRows = (height / this.itemHeight) + 1;
        // Soft keys take the bottom font line; viewHeight shrinks by it, so rows never draw over
        // that strip.
        this.softKeyY = this.viewHeight - font.getHeight();
        this.softKeyHeight = font.getHeight();
        this.viewHeight -= this.softKeyHeight;
        this.visibleRows = (this.viewHeight / this.itemHeight) + 1;
    }

    /**
     * Returns the first item with id t, or null when none matches or the list is empty.
     */
    public final MenuItem findItem(long t) {
        Enumeration enumeration = this.items.elements();
        MenuItem candidate = null;

        while (enumeration.hasMoreElements()) {
            candidate = (MenuItem) enumeration.nextElement();

            if (candidate.id == t) {
                break;
            }

            // Clearing candidate on each miss makes the method return null when the loop ends
            // without a match.
            candidate = null;
        }

        return candidate;
    }

    /**
     * Same search as findItem, but only items of type 1 can match; an item with the right id and
     * another type is skipped.
     */
    public final MenuItem findGroupItem(long t) {
        Enumeration enumeration = this.items.elements();
        MenuItem menuItem = null;

        while (enumeration.hasMoreElements()) {
            menuItem = (MenuItem) enumeration.nextElement();

            if ((menuItem.type == 1) && (menuItem.id == t)) {
                break;
            }

            menuItem = null;
        }

        return menuItem;
    }

    /**
     * Adopts the given vector itself, so later changes to the caller's vector show up in the list
     * directly; must run after layout, which replaces items.
     */
    public final void setItems(Vector menuItems) {
        this.items = menuItems;

        int repeat = 0;
        Enumeration menuItemsEnumeration = this.items.elements();

        while (menuItemsEnumeration.hasMoreElements()) {
            MenuItem menuItem = (MenuItem) menuItemsEnumeration.nextElement();
            // Numbers items 0, 1, 2 in list order and snapshots each hint into baseHint before paint
            // rewrites hints.
            menuItem.position = repeat++;
            menuItem.baseHint = menuItem.hint;
        }

        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws one frame: clamp the selection, choose firstIndex, clear inUse, draw rows while
     * collecting found* flags, sweep release about once a second, draw the scrollbar, restore the
     * caller's clip, then choose and draw soft key labels. An empty list returns after setting
     * font and colour, leaving the clip and soft key labels untouched.
     */
    public final void paint(Graphics g) {
        // The caller's clip is saved here and restored after the scrollbar, since rows reset the
        // clip many times.
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        int size = this.items.size();

        if (size == 0) {
            return;
        }

        // If minIndex is at or past the end, the second clamp wins and the last item is selected.
        if (this.selectedIndex < this.minIndex) {
            this.selectedIndex = this.minIndex;
        }

        if (this.selectedIndex >= size) {
            this.selectedIndex = size - 1;
        }

        // Starts with the selection about half a screen from the top. Example: selectedIndex 12
        // and visibleRows 10 give firstIndex 7.
        int firstIndex = this.selectedIndex - (this.visibleRows / 2);

        if (firstIndex < 0) {
            firstIndex = 0;
        }

        // found* flags are set by rows drawn in this paint and later decide the left soft key.
        int rows = 0;
        int index = 0;
        int usedHeight = 0;
        int foundComment = 0;
        int foundAccept = 0;
        int foundShow = 0;
        int foundInvite = 0;
        int foundDelete = 0;
        int foundSend = 0;
        int foundTry = 0;
        int foundSelect = 0;

        // fill the view with rows; move the first row down until the selection is reached
        while (true) {
            fit: {
                // rows and usedHeight are not reset when firstIndex advances, so once the view is
                // full each further pass tests one later index against the same used height and
                // fails. firstIndex thus moves on until firstIndex + rows reaches selectedIndex or
                // the list end. Example: 100 px rows in a 308 px view fit 3 rows; with
                // selectedIndex 20, firstIndex 15 becomes 17.
                if ((rows < 999) && ((index = firstIndex + rows) < size)) {
                    MenuItem menuItem;

                    try {
                        // The first row always shows item 0, whatever firstIndex is; later rows
                        // show firstIndex + rows. The draw pass uses the same rule, so item 0
                        // stays pinned at the top as a header.
                        menuItem = (MenuItem) this.items.elementAt(rows == 0 ? 0 : index);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break fit;
                    }

                    int consumed = this.itemHeight;

                    // A positive height replaces itemHeight as this row's height in pixels. The
                    // drawing pass below applies the same rule, so both passes agree on which rows
                    // fit.
                    if (menuItem.height > 0) {
                        consumed = menuItem.height;
                    }

                    // Rows may overrun viewHeight by up to 2 px.
                    if ((usedHeight + consumed) <= (this.viewHeight + 2)) {
                        ++rows;
                        usedHeight += consumed;
                        continue;
                    }
                }
            }

            // Reached when a row does not fit, the list ends or an item read fails; index is then
            // the first index not placed.
            if (index >= this.selectedIndex) {
                break;
            }

            ++firstIndex;
        }

        // Every item's inUse is cleared before the draw pass, which calls touch on each row it
        // draws; about once a second, release is later called on all items.
        try {
            Enumeration enumeration = this.items.elements();

            while (enumeration.hasMoreElements()) {
                MenuItem menuItem = (MenuItem) enumeration.nextElement();
                menuItem.inUse = false;
            }
        } catch (Exception ex) {
            MainCanvas.logError("Menu:item_iteration", ex);
        }

        int paintHeight = 0;
        int offsetY = 0;

        // Draw pass: rank 0 is item 0 and rank r > 0 is item firstIndex + r, mirroring the fitting
        // pass; offsetY is the running top of the next row.
        for (int rank = 0; (rank < 9999) && ((index = firstIndex + rank) < size); ++rank) {
            MenuItem dataSource;

            try {
                dataSource = (MenuItem) this.items.elementAt(rank == 0 ? 0 : index);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

            long frameTime = System.currentTimeMillis();
            int delta = (int) (frameTime - this.lastFrameTime);
            this.lastFrameTime = frameTime;
            this.animationTick += delta / 250;
            int y = this.originY + offsetY;
            int rowHeight = this.itemHeight;

            if (dataSource.height > 0) {
                rowHeight = dataSource.height;
            }

            offsetY += rowHeight;

            // offsetY has already grown by this row's height, so the first row that doesn't fit
            // ends the pass. The 2 px slack matches the fitting pass.
            if ((y + rowHeight) > (this.viewHeight + 2)) {
                break;
            }

            g.setClip(this.originX, y, this.itemWidth, rowHeight);
            // Colour choice: the selected row first, else the rank 0 header row, else 0 for types
            // 14 and 15 and the stripe colour for other even ranks.
            int rowColor = this.itemColor;
            boolean isSelected = false;

            if (index == this.selectedIndex) {
                isSelected = true;
                rowColor = selectedColor;
                this.selectedItem = dataSource;
            } else if (rank == 0) {
                rowColor = headerColor;
            } else {
                if ((dataSource.type != 15) && (dataSource.type != 14)) {
                    if ((rank % 2) == 0) {
                        rowColor = stripeColor;
                    }
                } else {
                    rowColor = 0;
                }
            }

            // Only the selected row gets a filled background: with the colour values set in this
            // class, no other branch yields selectedColor.
            if (rowColor == selectedColor) {
                g.setColor(rowColor);
                g.fillRect(this.originX, y, this.itemWidth, rowHeight);
            }

            // Text defaults to white; labelColor and hintColor can override it per item.
            g.setColor(0xFFFFFF);
            // Default text layout: label top at the row top, hint one font line lower.
            // clippedHeight is the label's clip width and clippedWidth the hint's; both start at
            // the full item width, and the branches below shrink them to make room for an icon.
            int nextY2 = y + this.fontHeight;
            int clippedNextY = y;
            int hintX = 0;
            int glyphX = 0;
            int clippedWidth = this.itemWidth;
            int clippedHeight = this.itemWidth;

            // An item with an icon frame (anchor >= 0) moves both texts right by one tile plus 2
            // px.
            if (dataSource.anchor >= 0) {
                hintX = glyphX = AppSettings.tileWidth + 2;
            }

            dataSource.touch();

            // labelScroll and hintScroll are the pixel scroll offsets of the label and hint. They
            // grow by one per paint while the row is selected and reset to 0 otherwise. After 10 paints
            // selected, the label is drawn 10 px further left.
            if (isSelected) {
                ++dataSource.labelScroll;
                ++dataSource.hintScroll;
            } else {
                dataSource.labelScroll = 0;
                dataSource.hintScroll = 0;
            }

            // Type 6 rows indent text 20 px and put the hint secondLineOffset + 2 px below the
            // top, 18 px with the default offset.
            if (dataSource.type == 6) {
                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = 20;
                clippedNextY = y;
                hintX = 20;
                nextY2 = y + this.secondLineOffset + 2;
            } else if (dataSource.type == 1) {
                String oldHint = dataSource.hint;
                if (dataSource.link != null) {
                    // Compares the link's exact runtime class, so subclasses don't match.
                    if (dataSource.link.getClass() == Registration.class) {
                        Registration data = (Registration) dataSource.link;
                        dataSource.hint = data.msg;
                        dataSource.image = data.icon;
                        dataSource.imageWidth = data.iconWidth;
                        dataSource.imageHeight = data.iconHeight;

                        // Accept is offered only when the linked registration is in state 5, the
                        // list is in mode 4 and this row is the selected one.
                        if ((data.state == 5) && (this.mode == 4) && (this.selectedItem == dataSource)) {
                            foundAccept = 1;
                        }
                    } else if (dataSource.link.getClass() == SocialInvite.class) {
                        if (this.selectedItem == dataSource) {
                            foundInvite = 1;
                        }
                    }
                } else if (this.selectedItem == dataSource) {
                    foundInvite = 1;
                }

                // Without an image, the row's anchor frame is drawn, or frame 10 when anchor is
                // negative.
                if (dataSource.image != null) {
                    g.drawImage(dataSource.image, this.originX, y, 0);
                } else {
                    int frameNo = dataSource.anchor;

                    if (frameNo < 0) {
                        frameNo = 10; // default icon
                    }

                    this.iconSheet.drawFrame(g, frameNo, this.originX, y);
                }

                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = AppSettings.iconSize + 2;
                clippedNextY = y;
                hintX = AppSettings.iconSize + 2;
                nextY2 = y + this.secondLineOffset + 2;

                // Marks the row changed only when the hint text differs, so its width is
                // remeasured below.
                if (dataSource.hint != null) {
                    if (!dataSource.hint.equals(oldHint)) {
                        dataSource.changed = true;
                    }
                }
            } else if (dataSource.type == 101) {
                // Type 101 uses the same icon rules and text layout as type 1, without linked
                // data.
                if (dataSource.image != null) {
                    g.drawImage(dataSource.image, this.originX, y, 0);
                } else {
                    int frameNo = dataSource.anchor;

                    if (frameNo < 0) {
                        frameNo = 10; // default icon
                    }

                    this.iconSheet.drawFrame(g, frameNo, this.originX, y);
                }

                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = AppSettings.iconSize + 2;
                hintX = AppSettings.iconSize + 2;
                nextY2 = y + this.secondLineOffset + 2;
            } else if (dataSource.type == 14) {
                // Type 14 rows only draw their image; text keeps the default layout.
                if (dataSource.image != null) {
                    g.drawImage(dataSource.image, this.originX, y, 0);
                }
            } else if (dataSource.type == 15) {
                // Type 15 rows give the label the full width minus 2 px, starting at x 0.
                clippedHeight = clippedWidth = this.itemWidth - 2;
                glyphX = 0;
                clippedNextY = y;
            } else if ((dataSource.type == 5) || (dataSource.type == 10)) {
                // Types 5 and 10 share the icon and two-line layout; type 10 describes a file and
                // type 5 a priced item.
                if (dataSource.image != null) {
                    g.drawImage(dataSource.image, this.originX, y, 0);
                } else if (dataSource.anchor >= 0) {
                    this.iconSheet.drawFrame(g, dataSource.anchor, this.originX, y);
                }

                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = AppSettings.iconSize + 2;
                hintX = AppSettings.iconSize + 2;
                nextY2 = y + this.secondLineOffset + 2;

                if (dataSource.type == 10) {
                    FileItem data = null;

                    if (dataSource.link != null) {
                        if (dataSource.link.getClass() == FileItem.class) {
                            data = (FileItem) dataSource.link;
                            // The file name replaces the label on each paint. The hint is the
                            // formatted size, or empty for size 0, followed by a space and the
                            // resolution when there is one, so size 0 with a resolution gives a
                            // hint that starts with a space.
                            dataSource.label = data.fileName;

                            if (data.size > 0) {
                                dataSource.hint = Utils.formatSize(data.size);
                            } else {
                                dataSource.hint = "";
                            }

                            if (data.resolution != null) {
                                dataSource.hint = new StringBuffer().append(dataSource.hint).append(" ").append(data.resolution).toString();
                            }
                        }
                    }

                    // A loaded, unselected file row shows a checkbox frame at the right edge: 21
                    // when checked, else 20.
                    if ((dataSource.loaded) && (!dataSource.selected)) {
                        int frameNo = 20;  // unchecked icon

                        if (dataSource.checked) {
                            frameNo = 21;  // checked icon
                        }

                        this.iconSheet.drawFrame(g, frameNo, this.itemWidth - this.iconSheet.frameSize, y);
                    }

                    // Select is offered for a selected directory in folder mode, or for a selected
                    // non-directory in photo mode.
                    if ((this.listener != null) && (this.selectedItem == dataSource)) {
                        if (this.listener.folderMode) {
                            if (dataSource.link != null) {
                                data = (FileItem) dataSource.link;

                                if (data.isDir) {
                                    foundSelect = 1;
                                }
                            }
                        } else {
                            if ((this.listener.photoMode) && (dataSource.link != null)) {
                                data = (FileItem) dataSource.link;

                                if (!data.isDir) {
                                    foundSelect = 1;
                                }
                            }
                        }
                    }
                } else {
                    // Type 5 reads price and size from its FileItem link. Hint example: price 0
                    // and size 0 give "free"; billingMode 2 or 3 replaces any price text with
                    // "paid" or "pending"; a positive size is appended after a space.
                    FileItem data = (FileItem) dataSource.link;
                    String hint = "free";

                    if (data.price > 0f) {
                        hint = Float.toString(data.price);

                        if (data.priceText != null) {
                            hint = new StringBuffer().append(hint).append(" ").append(data.priceText).toString();
                        }
                    }

                    if (data.billingMode == 2) {
                        hint = "paid";
                    }

                    if (data.billingMode == 3) {
                        hint = "pending";
                    }

                    if (data.size > 0) {
                        dataSource.hint = new StringBuffer().append(hint).append(" ").append(Utils.formatSize(data.size)).toString();
                    } else {
                        dataSource.hint = hint;
                    }

                    // Try it! is offered when the selected row links exactly a FileItem with
                    // moreInfo set.
                    if (dataSource.link != null) {
                        if (dataSource.link.getClass() == FileItem.class) {
                            if (this.selectedItem == dataSource) {
                                data = (FileItem) dataSource.link;

                                if (data.moreInfo != null) {
                                    foundTry = 1;
                                }
                            }
                        }
                    }
                }
            } else if (dataSource.type == 13) {
                // Type 13 rows draw the linked ObjRequest's percent in black at the left, half the
                // icon height down, and use its final path as hint.
                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = AppSettings.iconSize + 2;
                hintX = AppSettings.iconSize + 2;
                nextY2 = y + this.secondLineOffset + 2;

                if (dataSource.link != null) {
                    ObjRequest data = (ObjRequest) dataSource.link;
                    int percent = data.getPercent();
                    String hint = new StringBuffer().append(Integer.toString(percent)).append("%").toString();
                    g.setColor(0);
                    g.drawString(hint, this.originX, y + (AppSettings.iconSize / 2), 0);

                    if (data.paused) {
                        // A paused request is shown with a "<PAUSED> " prefix.
                        dataSource.hint = new StringBuffer().append("<PAUSED> ").append(data.finalPath).toString();
                    } else {
                        dataSource.hint = data.finalPath;
                    }
                }

                // Any drawn type 13 row sets Delete, selected or not.
                foundDelete = 1;
            } else if ((dataSource.type == 17) && (this.selectedItem == dataSource)) {
                if (dataSource.link != null) {
                    foundSend = 1;
                }
            } else if (dataSource.type == 16) {
                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.iconSize + 2);
                glyphX = AppSettings.iconSize + 2;
                hintX = AppSettings.iconSize + 2;
                nextY2 = y + this.secondLineOffset + 2;

                if (dataSource.link != null) {
                    ItemInfo data = (ItemInfo) dataSource.link;
                    // The hint becomes the age in brackets followed by the title, for example
                    // "(2h) " plus the title.
                    String age = formatAge(data.size);
                    dataSource.hint = new StringBuffer().append("(").append(age).append(") ").append(data.title).toString();
                }

                if (this.selectedItem == dataSource) {
                    foundShow = 1;
                }
            } else if (dataSource.type == 12) {
                // Type 12 rows indent text 18 px and, once loaded, draw the checkbox frame at x 0,
                // 16 px above the row top, cut by the row clip.
                clippedHeight = clippedWidth = this.itemWidth - (18);
                glyphX = 18;
                hintX = 18;
                nextY2 = y + this.secondLineOffset + 2;

                if (dataSource.loaded) {
                    int frameNo = 20;  // unchecked icon

                    if (dataSource.checked) {
                        frameNo = 21;  // checked icon
                    }

                    this.iconSheet.drawFrame(g, frameNo, 0, y - 16);
                }
            } else if ((dataSource.type != 9) && (dataSource.type != 0)) {
                // Other types except 0 and 9 only draw their anchor frame; text keeps the default
                // layout.
                if (dataSource.anchor >= 0) {
                    this.iconSheet.drawFrame(g, dataSource.anchor, this.originX, y);
                }
            } else {
                // Types 0 and 9 draw an image or anchor frame; flags then choose a live hint or
                // label from the Session, the link or the MainCanvas.
                if (dataSource.image != null) {
                    g.drawImage(dataSource.image, this.originX, y, 0);
                } else {
                    if (dataSource.anchor >= 0) {
                        this.iconSheet.drawFrame(g, dataSource.anchor, this.originX, y);
                    }
                }

                if (dataSource.flags == 4) {
                    int newMessageCount = 0;

                    // Without a Session the count stays 0 and the hint is left unchanged.
                    if (this.dataSource != null) {
                        newMessageCount = this.dataSource.newMessageCount;
                    }

                    if (newMessageCount > 0) {
                        dataSource.hint = new StringBuffer().append(Integer.toString(newMessageCount)).append(" new messages").toString();
                        dataSource.changed = true;
                    }
                } else if (dataSource.flags == 12) {
                    // Flag 12 draws the checkbox frame at the row's left, over the icon position.
                    if (dataSource.loaded) {
                        int frameNo = 20;  // unchecked icon

                        if (dataSource.checked) {
                            frameNo = 21;  // checked icon
                        }

                        this.iconSheet.drawFrame(g, frameNo, this.originX, y);
                    }
                } else if (dataSource.flags == 6) {
                    int commentCount = 0;

                    if (dataSource.link != null) {
                        if (dataSource.link.getClass() == FeedItem.class) {
                            FeedItem item1 = (FeedItem) dataSource.link;
                            commentCount = item1.getAttachmentCount();
                        } else if (dataSource.link.getClass() == ItemCollection.class) {
                            ItemCollection item2 = (ItemCollection) dataSource.link;
                            commentCount = item2.items.size();
                        }
                    }

                    String image;

                    // Singular only for exactly one, so 0 gives "0 comments".
                    if (commentCount == 1) {
                        image = " comment";
                    } else {
                        image = " comments";
                    }

                    dataSource.label = new StringBuffer().append(Integer.toString(commentCount)).append(image).toString();
                } else if (dataSource.flags == 3) {
                    String oldHint = dataSource.hint;

                    // The user message is shown in double quotes; without a Session or current
                    // user the hint is kept.
                    if ((this.dataSource != null) && (this.dataSource.currentUser != null)) {
                        dataSource.hint = new StringBuffer().append("\"").append(this.dataSource.currentUser.msg).append("\"").toString();
                    }

                    if (dataSource.hint != null) {
                        if (!dataSource.hint.equals(oldHint)) {
                            dataSource.changed = true;
                        }
                    }
                } else if (dataSource.flags == 1) {
                    int newInviteCount = 0;

                    if ((this.dataSource != null) && ((newInviteCount = this.dataSource.getPendingInviteCount()) > 0)) {
                        dataSource.hint = new StringBuffer().append(Integer.toString(newInviteCount)).append(" new invites").toString();
                        dataSource.changed = true;
                    }
                } else if (dataSource.flags == 11) {
                    // The Session status text is copied on every paint and always marks the row
                    // changed.
                    if (this.dataSource != null) {
                        dataSource.hint = this.dataSource.statusText;
                        dataSource.changed = true;
                    }
                }

                if (dataSource.flags == 2) {
                    int[] readyAndPending;

                    // A null array from the Session leaves the hint unchanged.
                    if ((this.dataSource != null) && ((readyAndPending = this.dataSource.getReadyAndPending()) != null)) {
                        dataSource.hint = "";
                        dataSource.changed = true;

                        // Hint becomes e.g. "2 ready,1 pending". It is left empty but changed when
                        // both counts are 0.
                        if (readyAndPending[0] > 0) {
                            dataSource.hint = new StringBuffer().append(dataSource.hint).append(Integer.toString(readyAndPending[0])).append(" ready").toString();
                        }

                        if (readyAndPending[1] > 0) {
                            if (readyAndPending[0] > 0) {
                                dataSource.hint = new StringBuffer().append(dataSource.hint).append(",").toString();
                            }

                            dataSource.hint = new StringBuffer().append(dataSource.hint).append(Integer.toString(readyAndPending[1])).append(" pending").toString();
                        }
                    }
                } else if (dataSource.flags == 8) {
                    if (dataSource.link != null) {
                        FeedItem item1 = (FeedItem) dataSource.link;
                        // baseHint holds the hint as it was when setItems ran, so repeated paints don't
                        // nest the age prefix.
                        dataSource.hint = new StringBuffer().append("(").append(formatAge(item1.createdAt)).append(") ").append(dataSource.baseHint).toString();
                    }
                } else if (dataSource.flags == 10) {
                    // The label reflects the MainCanvas's selected share: public, to the user
                    // only, or selected friends.
                    if ((this.listener != null) && (this.listener.selectedShare != null)) {
                        if (this.listener.selectedShare.isPublic) {
                            dataSource.label = "Shared with ALL friends";
                        } else if (this.listener.selectedShare.toMe) {
                            dataSource.label = "Shared with only MYSELF";
                        } else {
                            dataSource.label = "Shared with SELECTED friends";
                        }
                    }
                }

                // Delete is offered when the selected item has flags 7; this is checked on every
                // type 0 or 9 row drawn.
                if ((this.selectedItem != null) && (this.selectedItem.flags == 7)) {
                    foundDelete = 1;
                }

                // Types 0 and 9 leave one tile plus 2 px for the icon before both text lines.
                clippedHeight = clippedWidth = this.itemWidth - (AppSettings.tileWidth + 2);
                glyphX = AppSettings.tileWidth + 2;
                hintX = AppSettings.tileWidth + 2;
                nextY2 = y + this.secondLineOffset + 2;
            }

            // Checked on every drawn row, so any paint that draws a row while the selected item
            // has flags 9 offers Delete.
            if ((this.selectedItem != null) && (this.selectedItem.flags == 9)) {
                foundDelete = 1;
            }

            // The measured label width is kept in labelWidth and only remeasured while changed is
            // true. changed is cleared after every row, so whoever changes a label or hint must set
            // changed again for the width to refresh.
            if (dataSource.label != null) {
                if (dataSource.changed) {
                    if (dataSource.label != null) {
                        dataSource.labelWidth = font.stringWidth(dataSource.label);
                    }
                }

                // A label narrower than its clip width stays still.
                if (dataSource.labelWidth < clippedHeight) {
                    dataSource.labelScroll = 0;
                }

                // Wraps the marquee once the offset passes the text width. With text 100 px and
                // clip 80 px, labelScroll 101 becomes 101 - 180 = -79, so the text is drawn 79 px right
                // of glyphX and slides in again.
                if (dataSource.labelScroll > dataSource.labelWidth) {
                    dataSource.labelScroll -= clippedHeight + dataSource.labelWidth;
                }

                // Label drawing is clipped to its text column, one row tall, starting at the label
                // top.
                g.setClip(glyphX, clippedNextY, clippedHeight, rowHeight);

                // A negative colour keeps the current one (white by default).
                if (dataSource.labelColor >= 0) {
                    g.setColor(dataSource.labelColor);
                }

                // Anchor 0 places the text by its top-left corner in MIDP.
                g.drawString(dataSource.label, glyphX - dataSource.labelScroll, clippedNextY, 0);
            }

            if (dataSource.hint != null) {
                if (dataSource.changed) {
                    if (dataSource.hint != null) {
                        dataSource.hintWidth = font.stringWidth(dataSource.hint);
                    }
                }

                // The hint follows the same rules as the label, using hintScroll, hintWidth and
                // clippedWidth.
                if (dataSource.hintWidth < clippedWidth) {
                    dataSource.hintScroll = 0;
                }

                if (dataSource.hintScroll > dataSource.hintWidth) {
                    dataSource.hintScroll -= clippedWidth + dataSource.hintWidth;
                }

                g.setClip(hintX, nextY2, clippedWidth, rowHeight);

                if (dataSource.hintColor >= 0) {
                    g.setColor(dataSource.hintColor);
                }

                g.drawString(dataSource.hint, hintX - dataSource.hintScroll, nextY2, 0);
            }

            // Back to the whole row, so the marker frame can sit near the right edge.
            g.setClip(this.originX, y, this.itemWidth, rowHeight);

            // In mode 1 the selected visible item gets frame 16, 24 px in from the right edge of
            // the item width.
            if ((index == this.selectedIndex) && (this.mode == 1) && (dataSource.visible)) {
                this.iconSheet.drawFrame(g, 16, this.itemWidth - 24, y);
            }

            // Cleared after each row, so widths are remeasured only in the paint that follows a
            // change.
            dataSource.changed = false;
        }

        // Limits the release sweep to at most once per second, and it runs only when paint is
        // called.
        if ((System.currentTimeMillis() - this.lastCheckTime) > 1000) {
            this.lastCheckTime = System.currentTimeMillis();

            try {
                Enumeration enumeration = this.items.elements();

                while (enumeration.hasMoreElements()) {
                    MenuItem data = (MenuItem) enumeration.nextElement();

                    data.release();
                }
            } catch (Exception ex) {
                MainCanvas.logError("Menu:itemCheck_loop", ex);
            }
        }

        // Scrollbar: a 40 px thumb whose centre moves from 20 to viewHeight - 20 as the selection
        // goes from first to last. Example: viewHeight 308, 11 items, selection 5: centre 5 * 268
        // / 10 + 20 = 154, thumb 134 to 174.
        g.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
        g.setColor(0x2020FF);
        int maxI = size - 1;

        // A one-item list would divide by 0; maxI 1 puts its thumb at the top.
        if (maxI <= 0) {
            maxI = 1;
        }

        int sidebarY = (this.selectedIndex * (this.viewHeight - 40) / maxI) + 20;
        int spanTop = sidebarY - 20;

        if (spanTop < 0) {
            spanTop = 0;
        }

        int sidebarY2 = sidebarY + 20;

        if (sidebarY2 > this.viewHeight) {
            sidebarY2 = this.viewHeight - 1;
        }

        g.fillRect(this.originX + this.itemWidth, spanTop, scrollbarWidth, sidebarY2 - spanTop);
        g.setClip(clipx, clipy, clipw, cliph);

        if ((this.mode == 2) || (this.mode == 19)) {
            foundComment = 1;
        }

        // disableSelect hides the centre label; Accept, Delete and Invite set it, as does mode 11
        // in the cases checked next.
        boolean disableSelect = false;

        // In mode 11, the centre label shows only when the selected link is exactly a FileItem
        // and is a directory.
        if (this.mode == 11) {
            if (this.selectedItem.link != null) {
                if (this.selectedItem.link.getClass() == FileItem.class) {
                    FileItem data = (FileItem) this.selectedItem.link;

                    if (!data.isDir) {
                        disableSelect = true;
                    }
                } else {
                    disableSelect = true;
                }
            } else {
                disableSelect = true;
            }
        }

        // Each later match overrides earlier ones, so priority from lowest to highest is Comment,
        // Accept, Delete, Invite, Show, Select, Try it!, Send, then mode 1 Help and mode 20
        // Integrate. No match leaves it null.
        this.leftSoftKeyLabel = null;

        if (foundComment != 0) {
            this.leftSoftKeyLabel = "Comment";
        }

        if (foundAccept != 0) {
            this.leftSoftKeyLabel = "Accept";
            disableSelect = true;
        }

        if (foundDelete != 0) {
            this.leftSoftKeyLabel = "Delete";
            disableSelect = true;
        }

        if (foundInvite != 0) {
            this.leftSoftKeyLabel = "Invite";
            disableSelect = true;
        }

        if (foundShow != 0) {
            this.leftSoftKeyLabel = "Show";
        }

        if (foundSelect != 0) {
            this.leftSoftKeyLabel = "Select";
        }

        if (foundTry != 0) {
            this.leftSoftKeyLabel = "Try it!";
        }

        if (foundSend != 0) {
            this.leftSoftKeyLabel = "Send";
        }

        if (this.mode == 1) {
            this.leftSoftKeyLabel = "Help";
        }

        if (this.mode == 20) {
            this.leftSoftKeyLabel = "Integrate";
        }

        // Soft keys sit on the bottom strip, all in black: left at x 0, centre centred in the item
        // width, right ending at the item width.
        if (this.softKeyY > 0) {
            if (this.leftSoftKeyLabel != null) {
                g.setColor(0);
                g.drawString(this.leftSoftKeyLabel, 0, this.softKeyY, 0);
            }

            if ((this.centerSoftKeyLabel != null) && (!disableSelect)) {
                int offset = (this.itemWidth - font.stringWidth(this.centerSoftKeyLabel)) / 2;
                g.setColor(0);
                g.drawString(this.centerSoftKeyLabel, offset, this.softKeyY, 0);
            }

            if (this.rightSoftKeyLabel != null) {
                g.setColor(0);
                g.drawString(this.rightSoftKeyLabel, this.itemWidth - font.stringWidth(this.rightSoftKeyLabel), this.softKeyY, 0);
            }
        }
    }

    /**
     * paint recomputes the left label on each non-empty paint, so this mainly clears the centre
     * and right labels set by callers.
     */
    public final void clearSoftKeys() {
        this.leftSoftKeyLabel = null;
        this.rightSoftKeyLabel = null;
        this.centerSoftKeyLabel = null;
    }

    /**
     * Maps a key code to a selection move or an item: 1 and 2 move the selection by one row and
     * return null; 4, 5 and 6 return the selected item if it is visible, else null; 7 does the
     * same but falls back to a new MenuItem(null); 3 always returns a new MenuItem(null); other
     * codes return null.
     */
    public final MenuItem handleKey(int keyCode) {
        MenuItem item = null;

        if (keyCode == 1) {
            // Stops at 0, not at minIndex; paint raises the selection to minIndex on the next
            // frame.
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            }

            return null;
        }

        if (keyCode == 2) {
            // On an empty list the bound is -1, so the selection does not move.
            if (this.selectedIndex < (this.items.size() - 1)) {
                this.selectedIndex++;
            }

            return null;
        }

        if ((keyCode == 5) || (keyCode == 4)) {
            try {
                // An empty list or an out-of-range index raises an exception that is swallowed,
                // leaving item null.
                item = (MenuItem) this.items.elementAt(this.selectedIndex);
            } catch (Exception ex) {
            }

            if ((item != null) && (item.visible)) {
                return item;
            }

            return null;
        }

        if (keyCode == 3) {
            return new MenuItem(null);
        }

        if (keyCode == 6) {
            try {
                item = (MenuItem) this.items.elementAt(this.selectedIndex);
            } catch (Exception ex) {
            }

            if ((item != null) && (item.visible)) {
                return item;
            }

            return null;
        }

        if (keyCode == 7) {
            try {
                item = (MenuItem) this.items.elementAt(this.selectedIndex);
            } catch (Exception ex) {
            }

            if ((item != null) && (item.visible)) {
                return item;
            }

            return new MenuItem(null);
        }

        return null;
    }
}
