/*
 * Tests the sticker search sheet inside StickerMakerActivity against StickersCloudServer.
 * openMaker creates a pack, taps the editor's add button and builds the maker from the intent that
 * button started, then takes the sheet and its grid. Results arrive from network requests, so each
 * step waits for both the expected item count and the progress dialog to be gone, because a count
 * left over from earlier could match before loading ends.
 */
package com.welrinor.stickers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import cloud.stickers.StickersCloudServer;

import com.android.volley.NetworkDispatcher;

import com.welrinor.stickers.activities.StickerMakerActivity;
import com.welrinor.stickers.activities.StickerPackEditorActivity;
import com.welrinor.stickers.dialogs.AddStickerBottomSheetDialogFragment;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerSearchTest extends AppTestSupport {

    private StickerPackEditorActivity editor;
    private Intent makerIntent;
    private StickerMakerActivity maker;
    private AddStickerBottomSheetDialogFragment sheet;
    private GridView grid;

    /** Opens the sticker maker from the editor's add button, as request 3000. */
    @Before
    public void openMaker() throws Exception {
        StickersCloudServer.start();
        editor = newPack("cats");
        editor.findViewById(R.id.addNewSticker).performClick();
        makerIntent = shadowOf(editor).getNextStartedActivity();
        maker = Robolectric.buildActivity(StickerMakerActivity.class, makerIntent).setup().get();
        // The sheet is assumed to be the maker's first fragment after setup; any other order
        // breaks this cast.
        sheet = (AddStickerBottomSheetDialogFragment) maker.getSupportFragmentManager().getFragments().get(0);
        grid = sheet.getView().findViewById(R.id.stickerGrid);
    }

    private void waitForStickers(int count) throws InterruptedException {
        // The adapter is still null before the first response arrives, hence the null check.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count && !progressShowing());
    }

    private static boolean progressShowing() {
        // Looks at every dialog Robolectric recorded as shown, not only the latest, so any
        // ProgressDialog still visible counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void opensWithTrends() throws Exception {
        waitForStickers(10);
    }

    @Test
    public void searchesByTextAndAnEmptyBoxReloadsTrends() throws Exception {
        waitForStickers(10);
        EditText search = sheet.getView().findViewById(R.id.editSearchText);
        // Upper-case "CATS" must still match, an empty box must reload the ten trends, and the
        // keyboard's search action must work like the button.
        search.setText("CATS");
        sheet.getView().findViewById(R.id.addStickerSearchButton).performClick();
        waitForStickers(6);
        search.setText("");
        sheet.getView().findViewById(R.id.addStickerSearchButton).performClick();
        waitForStickers(10);
        search.setText("dogs");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForStickers(4);
    }

    @Test
    public void aCategoryButtonShowsItsPacks() throws Exception {
        waitForStickers(10);
        sheet.getView().findViewById(R.id.searchForDialogs).performClick();
        waitForStickers(4);
    }

    @Test
    public void aLongPressShowsTheStickersWholePack() throws Exception {
        waitForStickers(10);
        // Long-pressing item 4 loads that sticker's whole pack, which has three stickers.
        grid.getAdapter().getView(4, null, grid).performLongClick();
        waitForStickers(3);
    }

    @Test
    public void aTapAddsTheStickerToThePack() throws Exception {
        waitForStickers(10);
        grid.getAdapter().getView(0, null, grid).performClick();
        waitUntil(maker::isFinishing);
        // Robolectric does not pass the maker's result back by itself, so its result code and
        // intent are handed to the editor against the original request intent.
        shadowOf(editor).receiveResult(makerIntent, shadowOf(maker).getResultCode(), shadowOf(maker).getResultIntent());

        StickerPackItem pack = DataArchiver.readStickerBookJSON(editor).get(0);
        assertEquals(1, pack.getStickers().size());
        assertEquals(pack.getSticker(0).getUri(), pack.getTrayImageUri());
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads; each new RequestQueue that is started adds
        // more of them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Searches and pack look-ups share the sheet's one request queue, which stops with the sheet. */
    @Test
    public void requestsShareOneQueueThatStopsWithTheSheet() throws Exception {
        waitForStickers(10);
        long threads = volleyThreads();
        grid.getAdapter().getView(4, null, grid).performLongClick();
        waitForStickers(3);
        sheet.getView().findViewById(R.id.searchForDialogs).performClick();
        waitForStickers(4);
        // An unchanged count shows that the long press and category requests reused the existing
        // queue instead of starting their own.
        assertEquals(threads, volleyThreads());

        sheet.getView().findViewById(R.id.addStickerCloseButton).performClick();
        // Closing the sheet must stop its queue, so the dispatcher threads end and the count
        // drops.
        waitUntil(() -> volleyThreads() < threads);
    }

    @Test
    public void aServerErrorDismissesTheProgressDialog() throws Exception {
        waitForStickers(10);
        // A slug the server does not know gets an error reply; the progress dialog must still
        // close and the grid keep its ten trends.
        sheet.getStickerPackFromSticker("no-such-pack");
        waitUntil(() -> !progressShowing());
        assertEquals(10, grid.getAdapter().getCount());
    }
}
