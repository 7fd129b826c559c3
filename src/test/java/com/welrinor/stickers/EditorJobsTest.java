/*
 * End-to-end tests of the pack list and the editor. Each test starts from MainActivity, acts
 * through views, dialogs or activity results, and then checks both the screen and what
 * DataArchiver reads back, so a change that updates only one of them fails. Packs keep their
 * creation order, so index 0 is the first pack created.
 */
package com.welrinor.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.welrinor.stickers.activities.MainActivity;
import com.welrinor.stickers.activities.StickerPackEditorActivity;
import com.welrinor.stickers.adapters.StickerPackDetailsAdapter;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest extends AppTestSupport {

    /**
     * Returns the packs as DataArchiver reads them, in the order the tests index into.
     */
    private static List<StickerPackItem> saved(Activity activity) {
        return DataArchiver.readStickerBookJSON(activity);
    }

    @Test
    public void createsPacksAndRefusesAnEmptyName() {
        MainActivity main = startMain();
        createPack(main, "cats");
        createPack(main, "dogs");
        // A name of only spaces must be refused with a toast and must not add a third pack, so the
        // count stays 2.
        createPack(main, "  ");

        assertEquals(main.getString(R.string.empty_pack_name), ShadowToast.getTextOfLatestToast());
        ListView list = main.findViewById(R.id.packList);
        assertEquals(2, list.getAdapter().getCount());
        // The list adapter's items are the pack names themselves, in creation order.
        assertEquals("dogs", list.getAdapter().getItem(1));
        assertEquals("cats", saved(main).get(0).getName());
    }

    @Test
    public void editorShowsTheCapitalisedNameAndAGridOfThree() {
        MainActivity main = startMain();
        createPack(main, "cats");
        StickerPackEditorActivity editor = openPack(main, 0);

        // The stored name "cats" is shown with its first letter upper-cased.
        assertEquals("Cats", editor.getSupportActionBar().getTitle().toString());
        RecyclerView grid = editor.findViewById(R.id.recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void unknownPackToastsAndFinishes() {
        Intent intent = new Intent().putExtra(StickerPackEditorActivity.EXTRA_STICKER_PACK_DATA, "missing");
        // Only create() runs, so the editor must toast and finish during creation when the name
        // matches no pack.
        StickerPackEditorActivity editor = Robolectric.buildActivity(StickerPackEditorActivity.class, intent).create().get();

        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.title_validation_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedImagesAreAddedAndTheFirstIsTheTray() throws Exception {
        MainActivity main = startMain();
        createPack(main, "cats");
        StickerPackEditorActivity editor = pickImages(openPack(main, 0), "a.png", "b.png");

        StickerPackItem pack = saved(editor).get(0);
        assertEquals(2, pack.getStickers().size());
        // The first picked image also becomes the tray; image() rebuilds an equal Uri for the
        // comparison.
        assertEquals(image("a.png"), pack.getTrayImageUri());
        assertEquals(image("b.png"), pack.getSticker(1).getUri());
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aThirtyFirstStickerIsRefused() throws Exception {
        MainActivity main = startMain();
        createPack(main, "cats");
        // Thirty images fill the pack to its limit in a single pick.
        String[] names = new String[30];
        for (int i = 0; i < 30; i++) {
            names[i] = i + ".png";
        }
        StickerPackEditorActivity editor = pickImages(openPack(main, 0), names);
        // Both add buttons are tapped at the limit: neither may start an activity, and the latest
        // toast names the allowed range.
        editor.findViewById(R.id.addNewStickerOldStyle).performClick();
        editor.findViewById(R.id.addNewSticker).performClick();

        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("3 - 30 Stickers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStickerFromTheMakerIsAddedAndSaved() throws Exception {
        MainActivity main = startMain();
        createPack(main, "cats");
        StickerPackEditorActivity editor = openPack(main, 0);
        // The add button starts the maker; its result is replied against that same intent, with
        // the sticker's Uri as data.
        editor.findViewById(R.id.addNewSticker).performClick();
        Intent maker = shadowOf(editor).getNextStartedActivity();
        Uri sticker = image("made.png");
        shadowOf(editor).receiveResult(maker, Activity.RESULT_OK, new Intent().setData(sticker));

        // After saving the maker's sticker the editor finishes, and as the pack's only sticker it
        // is also the tray.
        assertTrue(editor.isFinishing());
        StickerPackItem pack = saved(editor).get(0);
        assertEquals(sticker, pack.getSticker(0).getUri());
        assertEquals(sticker, pack.getTrayImageUri());
    }

    @Test
    public void aDragMovesAStickerAndTheOrderIsSaved() throws Exception {
        MainActivity main = startMain();
        createPack(main, "cats");
        StickerPackEditorActivity editor = pickImages(openPack(main, 0), "a.png", "b.png", "c.png");
        RecyclerView grid = editor.findViewById(R.id.recycler_view);
        // The drag manager calls this when a dragged sticker is dropped on another place.
        WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), StickerPackDetailsAdapter.class).onMoveItem(0, 2);

        // Moving item 0 to 2 takes a out and inserts it at the end, so a, b, c becomes b, c, a: a
        // is at 2 and b at 0, which rules out a plain swap (c, b, a).
        assertEquals(image("a.png"), saved(editor).get(0).getSticker(2).getUri());
        assertEquals(image("b.png"), saved(editor).get(0).getSticker(0).getUri());
    }

    @Test
    public void deleteAfterConfirmingGoesBackToTheList() {
        MainActivity main = startMain();
        createPack(main, "cats");
        createPack(main, "dogs");
        StickerPackEditorActivity editor = openPack(main, 0);
        // Delete first asks for confirmation; the positive button confirms, and idling the looper
        // runs the work that click posted.
        editor.findViewById(R.id.deleteStickerPack).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting pack 0 ("cats") must start MainActivity and leave only "dogs", both in the
        // saved data and in StickerBook's in-memory list.
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, saved(editor).size());
        assertEquals("dogs", saved(editor).get(0).getName());
        assertEquals(1, StickerBook.getAllMyStickerPacks().size());
    }
}
