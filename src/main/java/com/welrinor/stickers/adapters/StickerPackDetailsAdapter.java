/*
 * Shows a pack's stickers as square ImageViews loaded with Glide and implements the
 * advrecyclerview drag contract, so any item can be dragged to any place. The adapter reads the
 * pack's own sticker list. onMoveItem reorders that list in place and then saves StickerBook's
 * packs, and the provider later lists stickers in that order. Item ids come from file name hashes,
 * so an id follows its sticker as it moves.
 */
package com.welrinor.stickers.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.welrinor.stickers.items.StickerItem;
import com.welrinor.stickers.items.StickerPackItem;
import com.welrinor.stickers.utils.DataArchiver;
import com.welrinor.stickers.utils.StickerBook;

import java.util.List;

/** The stickers of a pack; a drag moves a sticker and the new order is saved. */
public class StickerPackDetailsAdapter extends RecyclerView.Adapter<StickerPackDetailsAdapter.StickerViewHolder>
        implements DraggableItemAdapter<StickerPackDetailsAdapter.StickerViewHolder> {

    private final Context context;
    private final StickerPackItem stickerPack;

    public StickerPackDetailsAdapter(Context context, StickerPackItem stickerPack) {
        this.context = context;
        this.stickerPack = stickerPack;
        // getItemId ties each id to a sticker, not to a position, which lets the list follow items
        // while they are dragged.
        setHasStableIds(true);
    }

    static class StickerViewHolder extends AbstractDraggableItemViewHolder {
        StickerViewHolder(ImageView view) {
            super(view);
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // Each cell is square and one third of the screen width, for example 360 px on a 1080 px
        // wide screen.
        int size = parent.getResources().getDisplayMetrics().widthPixels / 3;
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        Glide.with(context).load(stickerPack.getSticker(position).getUri()).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return stickerPack.getStickers().size();
    }

    @Override
    public long getItemId(int position) {
        // Keyed on the file name rather than the position, so the id stays with the sticker when
        // it moves.
        return stickerPack.getSticker(position).imageFileName.hashCode();
    }

    @Override
    public boolean onCheckCanStartDrag(StickerViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(StickerViewHolder holder, int position) {
        // Null places no range limit, so a sticker can be dropped anywhere in the list.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        List<StickerItem> stickers = stickerPack.getStickers();
        // Remove, then insert at the target: for [a,b,c,d], moving 0 to 2 gives [b,c,a,d].
        stickers.add(toPosition, stickers.remove(fromPosition));
        // Saves StickerBook's list of my packs, so this reorder reaches the file only when
        // stickerPack is an element of that list.
        DataArchiver.writeStickerBookJSON(StickerBook.getAllMyStickerPacks(), context);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }
}
