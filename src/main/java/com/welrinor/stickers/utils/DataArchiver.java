/*
 * Saves StickerBook's two lists as JSON arrays in two files under filesDir. It also opens images
 * for the provider and the zip writer, and builds a pack zip before handing it to
 * ExternalPacksManager. write serializes the whole list and replaces the file. read rebuilds the
 * packs and recomputes each tray file name through editTray instead of storing it. Failures are
 * logged and swallowed: a failed write leaves the caller unaware, and a failed read returns the
 * packs parsed before the error.
 */
package com.welrinor.stickers.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.welrinor.stickers.items.StickerItem;
import com.welrinor.stickers.items.StickerPackItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataArchiver {

    private static final String TAG = "DataArchiver";
    private static final String MY_PACKS_FILE = "sticker_packs.json";
    private static final String DOWNLOADED_PACKS_FILE = "downloaded_sticker_packs.json";

    public static void writeStickerBookJSON(List<StickerPackItem> packs, Context context) {
        write(packs, new File(context.getFilesDir(), MY_PACKS_FILE));
    }

    public static void writeStickerBookDownloadedJSON(List<StickerPackItem> packs, Context context) {
        write(packs, new File(context.getFilesDir(), DOWNLOADED_PACKS_FILE));
    }

    public static List<StickerPackItem> readStickerBookJSON(Context context) {
        return read(new File(context.getFilesDir(), MY_PACKS_FILE));
    }

    public static List<StickerPackItem> readStickerBookDownloadedJSON(Context context) {
        return read(new File(context.getFilesDir(), DOWNLOADED_PACKS_FILE));
    }

    private static void write(List<StickerPackItem> packs, File file) {
        try {
            JSONArray array = new JSONArray();
            for (StickerPackItem pack : packs) {
                JSONArray stickers = new JSONArray();
                for (StickerItem sticker : pack.getStickers()) {
                    // Stickers are saved in list order, each with its Uri string and its file
                    // name.
                    stickers.put(new JSONObject().put("uri", sticker.getUri().toString()).put("image_file_name", sticker.imageFileName));
                }
                // put with a null tray Uri removes the key, so a pack without a tray has no
                // tray_image_uri and read skips editTray for it; a non-null Uri is written as its
                // string form.
                array.put(new JSONObject().put("identifier", pack.identifier).put("name", pack.name)
                        .put("tray_image_uri", pack.getTrayImageUri()).put("publisher_website", pack.getPublisherWebsite())
                        .put("stickers", stickers));
            }
            // FileOutputStream truncates the old file, so each save fully replaces the previous
            // contents.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Could not save " + file, e);
        }
    }

    private static List<StickerPackItem> read(File file) {
        List<StickerPackItem> packs = new ArrayList<>();
        // A missing file gives an empty list, the state before the first save.
        if (!file.exists()) {
            return packs;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(in, text);
            JSONArray array = new JSONArray(new String(text.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // identifier, name and stickers are required, and a missing one ends the read in
                // the catch; publisher_website is optional, and optString gives the empty string
                // when it is absent.
                StickerPackItem pack = new StickerPackItem(json.getString("identifier"), json.getString("name"));
                JSONArray stickers = json.getJSONArray("stickers");
                for (int j = 0; j < stickers.length(); j++) {
                    JSONObject sticker = stickers.getJSONObject(j);
                    pack.getStickers().add(new StickerItem(Uri.parse(sticker.getString("uri")), sticker.getString("image_file_name")));
                }
                if (json.has("tray_image_uri")) {
                    // editTray recomputes the tray file name, so a local tray reads back as
                    // tray.png and a remote one as its last URL segment.
                    pack.editTray(Uri.parse(json.getString("tray_image_uri")), null);
                }
                pack.setPublisherWebsite(json.optString("publisher_website"));
                packs.add(pack);
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Could not read " + file, e);
        }
        return packs;
    }

    /**
     * Opens a sticker or tray image. A remote one is read from filesDir/packId/imageId, where the
     * editor downloads it.
     */
    public static AssetFileDescriptor openImage(Context context, Uri uri) throws IOException {
        String url = uri.toString();
        if (url.startsWith("https://")) {
            uri = Uri.fromFile(new File(context.getFilesDir() + "/" + StickerBook.getPackId(url) + "/" + StickerBook.getImageId(url)));
        }
        if ("file".equals(uri.getScheme())) {
            // File Uris are opened directly, read-only and with unknown length; any other scheme,
            // such as content, goes through the content resolver.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        return context.getContentResolver().openAssetFileDescriptor(uri, "r");
    }

    /** Zips the tray and the stickers into filesDir/id/id.zip and offers it to stickers.cloud. */
    public static void createZipFileFromStickerPack(StickerPackItem pack, Context context) {
        // For identifier cats this is filesDir/cats/cats.zip, and mkdirs creates filesDir/cats
        // first.
        File zip = new File(context.getFilesDir() + "/" + pack.identifier + "/" + pack.identifier + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The tray entry comes first, then the stickers in list order. If a sticker's name
            // equals the tray's, putNextEntry throws ZipException, the catch below logs it and the
            // zip is not offered.
            if (pack.getTrayImageUri() != null) {
                addToZip(out, pack.getTrayImageFile(), context, pack.getTrayImageUri());
            }
            for (StickerItem sticker : pack.getStickers()) {
                addToZip(out, sticker.imageFileName, context, sticker.getUri());
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not zip " + pack.identifier, e);
            // Returning here keeps a partial zip from being handed on.
            return;
        }
        // Reached only after the zip stream has closed without error.
        new ExternalPacksManager().sendStickerPackZipThroughStickersCloud(context, pack.identifier, pack.getName(), pack);
    }

    private static void addToZip(ZipOutputStream out, String name, Context context, Uri uri) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        // Each image stream is closed after its entry, while the ZipOutputStream stays open for
        // the next entry.
        try (InputStream in = openImage(context, uri).createInputStream()) {
            copy(in, out);
        }
        out.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
