// Stand-in for WhatsApp, which can't run here: its sticker whitelist provider, and its side of the
// ENABLE_STICKER_PACK intent, which reads the pack through the authority the intent names, checks
// it and remembers it as added.
package com.whatsapp;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WhatsAppStandIn {

    public static final String WHITELIST_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";
    /**
     * Packs are held in memory only, so they are forgotten when this process ends, while WhatsApp
     * keeps added packs across restarts.
     */
    private static final Set<String> added = ConcurrentHashMap.newKeySet();

    /** Answers is_whitelisted?authority=A&identifier=I with a "result" column: 1 once added. */
    public static class WhitelistProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            String key = uri.getQueryParameter("authority") + "/" + uri.getQueryParameter("identifier");
            cursor.addRow(new Object[]{added.contains(key) ? 1 : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Handles ENABLE_STICKER_PACK: RESULT_OK, or RESULT_CANCELED with a validation_error. */
    public static class AddStickerPackActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String authority = getIntent().getStringExtra("sticker_pack_authority");
            String identifier = getIntent().getStringExtra("sticker_pack_id");
            String error = validate(Uri.parse("content://" + authority), identifier);
            if (error == null) {
                added.add(authority + "/" + identifier);
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra("validation_error", error));
            }
            finish();
        }

        private String validate(Uri provider, String identifier) {
            ContentResolver resolver = getContentResolver();
            List<String> files = new ArrayList<>();
            try (Cursor pack = resolver.query(Uri.withAppendedPath(provider, "metadata/" + identifier), null, null, null, null)) {
                if (pack == null || !pack.moveToFirst()) {
                    return "no pack " + identifier;
                }
                files.add(pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon")));
            }
            if (files.get(0) == null) {
                return "the pack has no tray image";
            }
            try (Cursor stickers = resolver.query(Uri.withAppendedPath(provider, "stickers/" + identifier), null, null, null, null)) {
                while (stickers.moveToNext()) {
                    files.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
                }
            }
            if (files.size() < 4 || files.size() > 31) {
                return "a pack needs 3 to 30 stickers, it has " + (files.size() - 1);
            }
            for (String file : files) {
                Uri asset = Uri.withAppendedPath(provider, "stickers_asset/" + identifier + "/" + file);
                try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(asset, "r");
                     InputStream in = descriptor.createInputStream()) {
                    // Checks only that each file has at least one byte, while WhatsApp also checks
                    // each image's format and size.
                    if (in.read() < 0) {
                        return file + " is empty";
                    }
                } catch (IOException e) {
                    return file + " can't be read: " + e;
                }
            }
            return null;
        }
    }
}
