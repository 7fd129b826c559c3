/*
 * Process-wide static store of two pack lists, my packs and the downloaded packs. init fills them
 * from DataArchiver, and activities, adapters and the provider read and change them. init replaces
 * both list objects, so a caller still holding an old list keeps the old one. Lookup by identifier
 * searches my packs before the downloaded ones. The URL helpers split a remote sticker URL into
 * the folder and file name that DataArchiver.openImage and StickerPackItem use.
 */
package com.welrinor.stickers.utils;

import android.content.Context;
import android.net.Uri;

import com.welrinor.stickers.items.StickerPackItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StickerBook {

    // The packs made in this app.
    public static List<StickerPackItem> allMyStickerPacks = new ArrayList<>();
    // The packs whose stickers were downloaded to be added to WhatsApp.
    private static List<StickerPackItem> allDownloadedStickerPacks = new ArrayList<>();

    /** Loads both lists from their saved JSON. */
    public static void init(Context context) {
        allMyStickerPacks = DataArchiver.readStickerBookJSON(context);
        allDownloadedStickerPacks = DataArchiver.readStickerBookDownloadedJSON(context);
    }

    public static List<StickerPackItem> getAllMyStickerPacks() {
        return allMyStickerPacks;
    }

    public static List<StickerPackItem> getAllDownloadedStickerPacks() {
        return allDownloadedStickerPacks;
    }

    public static StickerPackItem getStickerPackById(String identifier) {
        // My packs are searched first, so when both lists hold an identifier the pack from my
        // packs is returned; null means neither list has it.
        for (List<StickerPackItem> packs : Arrays.asList(allMyStickerPacks, allDownloadedStickerPacks)) {
            for (StickerPackItem pack : packs) {
                if (pack.identifier.equals(identifier)) {
                    return pack;
                }
            }
        }
        return null;
    }

    public static void deleteStickerPackById(String identifier) {
        // Removing through the iterator avoids ConcurrentModificationException and drops every
        // match, only from my packs and only in memory.
        for (Iterator<StickerPackItem> packs = allMyStickerPacks.iterator(); packs.hasNext(); ) {
            if (packs.next().identifier.equals(identifier)) {
                packs.remove();
            }
        }
    }

    /** The folder of a remote sticker: the second to last segment of its URL. */
    public static String getPackId(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        // For .../v1/files/party-dogs/dog1.png the segments are [v1, files, party-dogs, dog1.png],
        // giving party-dogs; a URL with fewer than two segments throws IndexOutOfBoundsException.
        return segments.get(segments.size() - 2);
    }

    /** The file name of a remote sticker: the last segment of its URL. */
    public static String getImageId(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
