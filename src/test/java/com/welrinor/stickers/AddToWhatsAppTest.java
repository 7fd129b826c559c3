/*
 * Robolectric tests of adding a pack to WhatsApp from StickerPackEditorActivity. WhatsAppStandIn's
 * whitelist provider is installed before each test, and its AddStickerPackActivity is built from
 * the intent the editor sends. Inherited helpers create packs, pick images, open the editor and
 * wait. clickAdd makes the four clicks the editor needs before it acts, and answer hands
 * WhatsApp's result back to the editor. The cases cover too few stickers, a local pack, a remote
 * pack fetched from StickersCloudServer, a retried failed download, and a pack WhatsApp refuses.
 */
package com.welrinor.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cloud.stickers.StickersCloudServer;

import com.welrinor.stickers.activities.StickerPackEditorActivity;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;
import com.whatsapp.WhatsAppStandIn;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddToWhatsAppTest extends AppTestSupport {

    @Before
    public void installWhatsApp() {
        // Registers the provider under the authority WhitelistCheck queries, so the editor's
        // whitelist checks reach it.
        Robolectric.setupContentProvider(WhatsAppStandIn.WhitelistProvider.class, WhatsAppStandIn.WHITELIST_AUTHORITY);
    }

    /** No ad loads offline: the first three clicks only ask to click again. */
    private static void clickAdd(StickerPackEditorActivity editor) {
        // Per the comment above, the first three clicks only ask to click again, and the fourth is
        // the one that acts.
        for (int i = 0; i < 4; i++) {
            editor.findViewById(R.id.addPackToWhatsApp).performClick();
        }
    }

    /** Hands the intent the editor sent to WhatsApp and its answer back to the editor. */
    private static Activity answer(StickerPackEditorActivity editor) {
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Fails early if the editor sent anything other than the enable-sticker-pack action.
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        Activity whatsApp = Robolectric.buildActivity(WhatsAppStandIn.AddStickerPackActivity.class, new Intent(intent)).setup().get();
        // The result code and intent are read from the WhatsApp activity after setup and delivered
        // to the editor as its activity result.
        shadowOf(editor).receiveResult(intent, shadowOf(whatsApp).getResultCode(), shadowOf(whatsApp).getResultIntent());
        return whatsApp;
    }

    @Test
    public void fewerThanThreeStickersOnlyWarn() throws Exception {
        StickerPackEditorActivity editor = pickImages(newPack("pair"), "a.png", "b.png");
        clickAdd(editor);

        // With two stickers the add attempt only shows the warning dialog and starts no activity.
        assertEquals(editor.getString(R.string.msg_sitcker_warning_d), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void aLocalPackIsAddedAndThenShownAsAdded() throws Exception {
        StickerPackEditorActivity editor = pickImages(newPack("cats"), "a.png", "b.png", "c.png");
        // Spells out clickAdd so the test can check that the first three clicks start nothing.
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.addPackToWhatsApp).performClick();
        }
        assertNull(shadowOf(editor).getNextStartedActivity());
        editor.findViewById(R.id.addPackToWhatsApp).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(answer(editor)).getResultCode());

        // A new editor for the same intent extra must show the already-added text and hide the add
        // button once its check finds the pack whitelisted.
        StickerPackEditorActivity reopened = Robolectric.buildActivity(StickerPackEditorActivity.class, editor.getIntent()).setup().get();
        waitUntil(() -> reopened.findViewById(R.id.already_added_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reopened.findViewById(R.id.addPackToWhatsApp).getVisibility());
    }

    /** Opens a pack of stickers.cloud's party-dogs files in the editor and taps add. */
    private static StickerPackEditorActivity addRemotePack(String... stickers) throws Exception {
        StickersCloudServer.start();
        StickerPackItem remote = new StickerPackItem("remote", "party");
        // The party-dogs segment becomes the local folder through getPackId, and the file names
        // come from getImageId.
        String folder = "https://api.stickers.cloud/v1/files/party-dogs/";
        for (String sticker : stickers) {
            remote.addSticker(Uri.parse(folder + sticker), null);
        }
        remote.editTray(Uri.parse(folder + "dog4.png"), null);
        // Saves only this remote pack as my packs, so startMain lists it at position 0.
        DataArchiver.writeStickerBookJSON(List.of(remote), RuntimeEnvironment.getApplication());
        StickerPackEditorActivity editor = openPack(startMain(), 0);
        clickAdd(editor);
        return editor;
    }

    @Test
    public void aRemotePackIsDownloadedFirst() throws Exception {
        StickerPackEditorActivity editor = addRemotePack("dog1.png", "dog2.png", "dog3.png");

        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(answer(editor)).getResultCode());
        // Stickers dog1 to dog3 plus the tray dog4 give four files under filesDir/party-dogs, the
        // paths openImage reads.
        for (int i = 1; i <= 4; i++) {
            assertTrue(new File(editor.getFilesDir(), "party-dogs/dog" + i + ".png").length() > 0);
        }
    }

    /** dog9.png is not on the server: each try ends in an error, and the pack is listed once. */
    @Test
    public void aRetryAfterAFailedDownloadIsCountedAfresh() throws Exception {
        StickerPackEditorActivity editor = addRemotePack("dog1.png", "dog2.png", "dog9.png");
        // The first attempt must end at four toasts; one more click must add exactly one more, the
        // error of the second try alone.
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        editor.findViewById(R.id.addPackToWhatsApp).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 5);

        assertEquals(editor.getString(R.string.errordownload), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // After two tries the downloaded list on disk holds one pack, and my packs still holds
        // one.
        assertEquals(1, DataArchiver.readStickerBookDownloadedJSON(editor).size());
        assertEquals(1, StickerBook.getAllMyStickerPacks().size());
    }

    @Test
    public void aRefusedPackLogsItsValidationError() throws Exception {
        StickerPackEditorActivity editor = pickImages(newPack("cats"), "a.png", "b.png", "c.png");
        // Deleting a picked image after picking leaves one sticker unreadable, so WhatsApp answers
        // with a validation_error extra.
        new File(image("c.png").getPath()).delete();
        clickAdd(editor);

        String error = shadowOf(answer(editor)).getResultIntent().getStringExtra("validation_error");
        assertTrue(error, error.contains("can't be read"));
        // The editor's first log under StickerPackDetails must be "Validation failed:" directly
        // followed by WhatsApp's error text.
        assertEquals("Validation failed:" + error, ShadowLog.getLogsForTag("StickerPackDetails").get(0).msg);
    }
}
