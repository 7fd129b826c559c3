/*
 * Sets MainActivity up, prints its title, then walks the view tree from the decor view, printing
 * each shown text view's text (or its hint when the text is empty) and every list's entries. It
 * asserts nothing, so it fails only if startup throws.
 */
package com.welrinor.stickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrinor.stickers.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what its first screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + main.getTitle());
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        // TextView is tested first so that an EditText, as a subclass, prints its text or hint;
        // ListView comes before ViewGroup so that list rows are printed as items, not walked as
        // views.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("List of packs: " + list.getCount());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
