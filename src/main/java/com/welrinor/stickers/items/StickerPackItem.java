/*
 * One sticker pack: an identifier, a name, an ordered sticker list and a tray kept as both a Uri
 * and a file name. addSticker and editTray derive the file names from the Uri. A https URL keeps
 * its last path segment, while any other Uri gets a generated name. Equality and hash use only the
 * identifier.
 */
package com.welrinor.stickers.items;

import android.content.Context;
import android.net.Uri;

import com.welrinor.stickers.utils.StickerBook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StickerPackItem {

    public String identifier;
    public String name;
    private Uri trayImageUri;
    private String trayImageFile;
    private String publisherWebsite = "";
    /**
     * getStickers returns this list itself, so the adapters and DataArchiver.read change it
     * directly.
     */
    private final List<StickerItem> stickers = new ArrayList<>();

    public StickerPackItem(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public StickerItem getSticker(int index) {
        return stickers.get(index);
    }

    /**
     * A remote sticker keeps the file name of its URL, where the editor downloads it; a local one
     * gets a new unique name.
     */
    public void addSticker(Uri uri, Context context) {
        String url = uri.toString();
        stickers.add(new StickerItem(uri, url.startsWith("https://") ? StickerBook.getImageId(url) : UUID.randomUUID() + ".png"));
    }

    /** A local tray is stored under its own name, so it never clashes with a sticker's. */
    public void editTray(Uri uri, Context context) {
        trayImageUri = uri;
        String url = uri.toString();
        // A remote tray such as .../party-dogs/dog4.png is named dog4.png; any local tray is
        // always tray.png.
        trayImageFile = url.startsWith("https://") ? StickerBook.getImageId(url) : "tray.png";
    }

    public Uri getTrayImageUri() {
        return trayImageUri;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public String getPublisherWebsite() {
        return publisherWebsite;
    }

    public void setPublisherWebsite(String publisherWebsite) {
        this.publisherWebsite = publisherWebsite;
    }

    /** The same pack read from either saved list is one pack. */
    @Override
    public boolean equals(Object other) {
        // A pack from the saved list of my packs and one from the downloaded list that share an
        // identifier are equal, even when their stickers differ.
        return other instanceof StickerPackItem && identifier.equals(((StickerPackItem) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
