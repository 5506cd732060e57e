/*
 * The field names must stay name and url, because Gson maps them to the stored keys.
 */
package com.fx.player.media;

/** A saved link, stored in "savedQRdata" as {"name": ..., "url": ...}. */
public class QrEntry {
    public String name;
    public String url;

    public QrEntry(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
