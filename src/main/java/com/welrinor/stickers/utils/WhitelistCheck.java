package com.welrinor.stickers.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrinor.stickers.WhatsAppLicensedCode.StickerContentProvider;

public class WhitelistCheck {

    // WhatsApp's provider that tells whether a pack of this app was added.
    private static final String WHITELIST_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";

    /** False when WhatsApp is missing or gives no answer. */
    public static boolean isWhitelisted(Context context, String identifier) {
        Uri uri = new Uri.Builder().scheme("content").authority(WHITELIST_AUTHORITY).appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor, an empty cursor, or a missing result column all give false; the
            // missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which the
            // catch turns into false.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
