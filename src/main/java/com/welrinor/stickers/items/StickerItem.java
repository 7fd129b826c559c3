/*
 * Pairs a sticker's image Uri, fixed at construction, with the file name under which the provider,
 * the zip and the JSON list it.
 */
package com.welrinor.stickers.items;

import android.net.Uri;

public class StickerItem {

    private final Uri uri;
    // The name WhatsApp reads the sticker under, unique in its pack.
    public String imageFileName;

    public StickerItem(Uri uri, String imageFileName) {
        this.uri = uri;
        this.imageFileName = imageFileName;
    }

    public Uri getUri() {
        return uri;
    }
}
