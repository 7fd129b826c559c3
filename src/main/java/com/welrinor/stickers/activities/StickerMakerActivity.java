/*
 * Shows AddStickerBottomSheetDialogFragment and receives the picked bitmap through its listener
 * callback. The bitmap is written as a PNG under filesDir/stickers with a random UUID name, and
 * the activity finishes with RESULT_OK and the file Uri as data. If the write fails it shows a
 * toast and finishes without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package com.welrinor.stickers.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welrinor.stickers.R;
import com.welrinor.stickers.dialogs.AddStickerBottomSheetDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/** Shows the stickers.cloud sheet and returns the picked sticker as the Uri of a saved file. */
public class StickerMakerActivity extends AppCompatActivity implements AddStickerBottomSheetDialogFragment.BottomSheetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the sheet itself, so it is shown only
        // on a first creation; otherwise two sheets would stack.
        if (savedInstanceState == null) {
            new AddStickerBottomSheetDialogFragment().show(getSupportFragmentManager(), "add_sticker");
        }
    }

    @Override
    public void onAddStickerButtonClicked(Bitmap stickerBitmap) {
        File file = new File(getFilesDir(), "stickers/" + UUID.randomUUID() + ".png");
        // Creates the stickers folder on first use; mkdirs just returns false when it already
        // exists.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            stickerBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
        // Finishes on both paths, so the activity never stays open after a pick.
        finish();
    }
}
