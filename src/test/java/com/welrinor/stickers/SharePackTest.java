/*
 * Tests sharing a pack through the editor's share button, with StickersCloudServer started before
 * each test. upload builds a pack of three picked images, presses share, answers the dialog and
 * polls until the saved pack's publisher website is filled in, which marks a finished upload.
 * Search results are read back as raw JSON text and checked with contains.
 */
package com.welrinor.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import cloud.stickers.StickersCloudServer;

import com.welrinor.stickers.activities.StickerPackEditorActivity;
import com.welrinor.stickers.utils.DataArchiver;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharePackTest extends AppTestSupport {

    @Before
    public void startServer() throws Exception {
        StickersCloudServer.start();
    }

    private static String searchStickersCloud(String title) throws Exception {
        // The title is URI-encoded so that spaces or symbols stay within the one query value.
        try (InputStream in = new URL("https://api.stickers.cloud/v1/app/stickers/search?query=" + Uri.encode(title)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Shares a pack of three stickers and answers the public or private question. */
    private static StickerPackEditorActivity upload(String name, int button) throws Exception {
        StickerPackEditorActivity editor = pickImages(newPack(name), "a.png", "b.png", "c.png");
        editor.findViewById(R.id.shareStickerPack).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The upload completes asynchronously, so this waits until the saved page is non-empty, or
        // fails after about 10 seconds.
        waitUntil(() -> !DataArchiver.readStickerBookJSON(editor).get(0).getPublisherWebsite().isEmpty());
        return editor;
    }

    @Test
    public void aPublicUploadIsFoundAndTheNextShareOpensItsPage() throws Exception {
        StickerPackEditorActivity editor = upload("Shared owls", AlertDialog.BUTTON_NEGATIVE);
        String page = DataArchiver.readStickerBookJSON(editor).get(0).getPublisherWebsite();
        // Only the prefix is pinned: the lower-cased, hyphenated title "shared-owls" may be
        // followed by more characters.
        assertTrue(page, page.startsWith("https://stickers.cloud/pack/shared-owls"));
        assertTrue(searchStickersCloud("owls").contains("\"title\":\"Shared owls\""));

        // Once a page is saved, sharing again opens it with ACTION_VIEW instead of uploading
        // again.
        editor.findViewById(R.id.shareStickerPack).performClick();
        Intent browser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());
    }

    @Test
    public void aPrivateUploadIsNotFoundBySearch() throws Exception {
        upload("Hidden bats", AlertDialog.BUTTON_POSITIVE);
        // A private pack must not appear in search, even for a word in its own title.
        assertFalse(searchStickersCloud("bats").contains("Hidden bats"));
    }

    @Test
    public void aPackOfTwoIsNotUploaded() throws Exception {
        StickerPackEditorActivity editor = pickImages(newPack("pair"), "a.png", "b.png");
        editor.findViewById(R.id.shareStickerPack).performClick();

        // With only two stickers, sharing is refused with a toast before any public or private
        // question is asked.
        assertEquals(editor.getString(R.string.msg_sitcker_warning_d), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
