/*
 * Holds one stickers.cloud search result: the image Uri the grid loads and the optional slug a
 * long press uses to fetch its pack.
 */
package com.welrinor.stickers.items;

import android.net.Uri;

public class SearchedStickerItem {

    private Uri stickerUri;
    // The slug of the sticker's pack on stickers.cloud, or null when its pack is already shown.
    private String stickerSlug;

    public Uri getStickerUri() {
        return stickerUri;
    }

    public void setStickerUri(Uri stickerUri) {
        this.stickerUri = stickerUri;
    }

    public String getStickerSlug() {
        return stickerSlug;
    }

    public void setStickerSlug(String stickerSlug) {
        this.stickerSlug = stickerSlug;
    }
}
