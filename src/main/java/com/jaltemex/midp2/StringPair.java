/*
 * Plain holder pairing a title with a subtitle, plus an index that starts at -1.
 */
package com.jaltemex.midp2;

public final class StringPair {

    public String title = null;
    public String subtitle = null;
    public int index = -1;

    public StringPair(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
