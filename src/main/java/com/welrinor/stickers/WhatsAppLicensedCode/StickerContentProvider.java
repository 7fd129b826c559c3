/*
 * Answers WhatsApp's content queries for the packs held in StickerBook. query returns either pack
 * metadata rows or one pack's sticker file names, and openAssetFile streams one tray or sticker
 * image through DataArchiver.openImage. Both methods match the path with MATCHER, which the static
 * block fills once. Both look packs up by identifier across StickerBook's two lists. onCreate
 * loads those lists before the first call, and insert, delete and update always throw.
 */
package com.welrinor.stickers.WhatsAppLicensedCode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.welrinor.stickers.R;
import com.welrinor.stickers.items.StickerItem;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Serves the packs to WhatsApp as its sticker API reads them. */
public class StickerContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.welrinor.stickers.WhatsAppLicensedCode.StickerContentProvider";
    /**
     * Codes returned by MATCHER.match; any other path gives UriMatcher.NO_MATCH, which query
     * rejects and openAssetFile answers with FileNotFoundException.
     */
    private static final int METADATA = 1, METADATA_SINGLE_PACK = 2, STICKERS = 3, STICKERS_ASSET = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        // Each * matches exactly one segment, so metadata/cats is METADATA_SINGLE_PACK while
        // metadata/a/b matches nothing.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // Segment 0 is stickers_asset, segment 1 the pack identifier and segment 2 the file name,
        // the indices openAssetFile reads.
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        // Reads both lists from their saved JSON, so a query finds the saved packs even when no
        // activity has called init in this process.
        StickerBook.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == STICKERS) {
            // The emoji column is always the empty string.
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            // An unknown identifier yields an empty cursor that still has both columns, not an
            // error.
            StickerPackItem pack = StickerBook.getStickerPackById(uri.getLastPathSegment());
            if (pack != null) {
                for (StickerItem sticker : pack.getStickers()) {
                    cursor.addRow(new Object[]{sticker.imageFileName, ""});
                }
            }
            return cursor;
        }
        // METADATA and METADATA_SINGLE_PACK share these columns; the publisher column is always
        // the app_name string, not a stored value.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "sticker_pack_publisher_website"});
        List<StickerPackItem> packs = StickerBook.getAllMyStickerPacks();
        if (match == METADATA_SINGLE_PACK) {
            StickerPackItem pack = StickerBook.getStickerPackById(uri.getLastPathSegment());
            // An unknown identifier gives zero rows rather than an exception.
            packs = pack == null ? Collections.<StickerPackItem>emptyList() : Collections.singletonList(pack);
        } else if (match != METADATA) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        for (StickerPackItem pack : packs) {
            cursor.addRow(new Object[]{pack.identifier, pack.name, getContext().getString(R.string.app_name),
                    pack.getTrayImageFile(), pack.getPublisherWebsite()});
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        StickerPackItem pack = MATCHER.match(uri) == STICKERS_ASSET ? StickerBook.getStickerPackById(segments.get(1)) : null;
        if (pack != null) {
            String fileName = segments.get(2);
            // The tray is checked first, but the loop runs afterwards and keeps the last match, so
            // a sticker with the tray's file name wins.
            Uri image = fileName.equals(pack.getTrayImageFile()) ? pack.getTrayImageUri() : null;
            for (StickerItem sticker : pack.getStickers()) {
                if (sticker.imageFileName.equals(fileName)) {
                    image = sticker.getUri();
                }
            }
            try {
                if (image != null) {
                    return DataArchiver.openImage(getContext(), image);
                }
            } catch (IOException e) {
                // IOException is rethrown as FileNotFoundException, the only checked exception
                // this override may throw.
                throw new FileNotFoundException(e.getMessage());
            }
        }
        // Reached for an unknown pack, a file name that matches neither the tray nor a sticker, or
        // a path that is not an asset path.
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
