/*
 * Main screen: loads StickerBook, shows the names of my packs in a ListView, and opens the editor
 * for a tapped pack by passing its identifier. The create button appends a new pack with a random
 * UUID identifier and saves the whole list. The list is rebuilt from
 * StickerBook.getAllMyStickerPacks on every resume and after each creation. Row positions
 * therefore match that list's indices, which the item click relies on.
 */
package com.welrinor.stickers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welrinor.stickers.R;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Lists my packs, creates a pack from a typed name and opens a pack in the editor. */
public class MainActivity extends AppCompatActivity {

    private ListView packList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Replaces both StickerBook lists with fresh copies read from their JSON files each time
        // this activity is created.
        StickerBook.init(this);

        final EditText packName = findViewById(R.id.packName);
        packList = findViewById(R.id.packList);
        findViewById(R.id.createPack).setOnClickListener(view -> {
            String name = packName.getText().toString().trim();
            // The editor's title needs a non-empty name.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.empty_pack_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // The new pack has no stickers and no tray. The whole list is then written, replacing
            // the saved file.
            StickerBook.getAllMyStickerPacks().add(new StickerPackItem(UUID.randomUUID().toString(), name));
            DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(), this);
            packName.setText("");
            showPacks();
        });
        packList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, StickerPackEditorActivity.class);
            // The position indexes the same list showPacks read; only the identifier travels in
            // the extra, and the editor has to look the pack up again.
            intent.putExtra(StickerPackEditorActivity.EXTRA_STICKER_PACK_DATA, StickerBook.getAllMyStickerPacks().get(position).getIdentifier());
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPacks();
    }

    private void showPacks() {
        List<String> names = new ArrayList<>();
        for (StickerPackItem pack : StickerBook.getAllMyStickerPacks()) {
            names.add(pack.getName());
        }
        // A new adapter each time gives a fresh snapshot of the names instead of notifying an old
        // adapter.
        packList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
