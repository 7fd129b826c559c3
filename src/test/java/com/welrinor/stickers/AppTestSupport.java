/*
 * Helpers that drive the app through its own screens under Robolectric. Robolectric only records
 * the intents an activity starts without launching them, so next builds each started
 * StickerPackEditorActivity from its intent, and callers must go on with the returned editor.
 * pickImages writes small files and hands their URIs back as a picker result. waitUntil pumps the
 * main looper for work that finishes later.
 */
package com.welrinor.stickers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.welrinor.stickers.activities.MainActivity;
import com.welrinor.stickers.activities.StickerPackEditorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the app from MainActivity as a person would. */
public abstract class AppTestSupport {

    /**
     * Polls at most 500 times, idling the main looper and sleeping 20 ms each round, so it waits
     * about 10 seconds at most; the last assertTrue fails the test if the condition never held.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void createPack(MainActivity main, String name) {
        ((EditText) main.findViewById(R.id.packName)).setText(name);
        main.findViewById(R.id.createPack).performClick();
    }

    /** Creates a pack in MainActivity and opens it in the editor. */
    protected static StickerPackEditorActivity newPack(String name) {
        MainActivity main = startMain();
        createPack(main, name);
        return openPack(main, 0);
    }

    /** Taps the pack in the list and starts the editor it opens. */
    protected static StickerPackEditorActivity openPack(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.packList);
        // The position also serves as the row id; the list's click listener is expected to start
        // the editor that next then reads.
        list.performItemClick(null, position, position);
        return next(main);
    }

    /** Starts the editor that an activity started last, as Android would. */
    protected static StickerPackEditorActivity next(Activity activity) {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(StickerPackEditorActivity.class, intent).setup().get();
    }

    protected static Uri image(String name) throws Exception {
        // The same name always maps to the same file, so calling image again rebuilds a Uri equal
        // to one picked earlier, which the tests compare against.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return Uri.fromFile(file);
    }

    /** Picks images in the document picker (request 4000) and starts the editor it relaunches. */
    protected static StickerPackEditorActivity pickImages(StickerPackEditorActivity editor, String... names) throws Exception {
        // The first name builds the clip and the rest are appended in order, so names needs at
        // least one entry or names[0] throws.
        ClipData clip = ClipData.newRawUri("", image(names[0]));
        for (int i = 1; i < names.length; i++) {
            clip.addItem(new ClipData.Item(image(names[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Replying to the very intent the add button started lets Robolectric route the result to
        // the request that launched it.
        shadowOf(editor).receiveResult(pickerIntent(editor), Activity.RESULT_OK, data);
        return next(editor);
    }

    private static Intent pickerIntent(StickerPackEditorActivity editor) {
        editor.findViewById(R.id.addNewStickerOldStyle).performClick();
        return shadowOf(editor).getNextStartedActivity();
    }
}
