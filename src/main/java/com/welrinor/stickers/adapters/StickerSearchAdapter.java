/*
 * Fills a GridView with square images of SearchedStickerItem results. A tap loads the full bitmap
 * with Glide and hands it to the fragment's addSticker once it is ready. A long press asks the
 * fragment for the sticker's pack by slug. Both listeners are set again on every getView, so a
 * recycled view always acts on the sticker it now shows.
 */
package com.welrinor.stickers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welrinor.stickers.dialogs.AddStickerBottomSheetDialogFragment;
import com.welrinor.stickers.items.SearchedStickerItem;

import java.util.ArrayList;

/**
 * The stickers.cloud results grid: a tap picks the sticker, a long press shows the whole pack of a
 * sticker that has a slug.
 */
public class StickerSearchAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<SearchedStickerItem> stickers;
    private final AddStickerBottomSheetDialogFragment fragment;

    public StickerSearchAdapter(Context context, ArrayList<SearchedStickerItem> stickers, AddStickerBottomSheetDialogFragment fragment) {
        this.context = context;
        this.stickers = stickers;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public SearchedStickerItem getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView; the cast holds because this adapter only ever creates ImageViews.
        ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
        int size = parent.getResources().getDisplayMetrics().widthPixels / 3;
        view.setLayoutParams(new GridView.LayoutParams(size, size));
        SearchedStickerItem sticker = getItem(position);
        Glide.with(context).load(sticker.getStickerUri()).into(view);
        // A second load, as a bitmap, happens at tap time. The fragment receives it later in
        // onResourceReady, not within the click.
        view.setOnClickListener(v -> Glide.with(context).asBitmap().load(sticker.getStickerUri()).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                fragment.addSticker(bitmap);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        }));
        view.setOnLongClickListener(v -> {
            if (sticker.getStickerSlug() == null) {
                // Returning false leaves the long press unhandled for a sticker without a slug,
                // which per the field comment means its pack is already shown.
                return false;
            }
            fragment.getStickerPackFromSticker(sticker.getStickerSlug());
            return true;
        });
        return view;
    }
}
