/*
 * Generic single-layout adapter. It owns the item list, inflates itemLayoutId for every row, and
 * leaves filling each row to the subclass's convert. The helpers that change the list then send
 * the matching insert or remove notification, so RecyclerView updates and animates only that row.
 */
package com.fc.tjlib.easyrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, every row inflated from one layout and filled by
 * convert. The list calls tell the RecyclerView what changed.
 */
public abstract class BaseRecyclerviewAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final int itemLayoutId;
    private final List<T> items = new ArrayList<>();

    public BaseRecyclerviewAdapter(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Fills one row for item at position.
     */
    protected abstract void convert(VH holder, T item, int position);

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        // Always builds a plain BaseViewHolder, and the cast is unchecked. VH should therefore be
        // BaseViewHolder itself, so that the holder convert receives matches its declared type.
        return (VH) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The adapter's own list of items (not a copy).
     */
    public List<T> getData() {
        // Changes made through this list send no notification, so call notifyDataSetChanged or a
        // narrower notify afterwards.
        return items;
    }

    /**
     * Removes the item at position.
     */
    public void remove(int position) {
        // position must lie in 0..size-1; otherwise ArrayList throws IndexOutOfBoundsException
        // before any notification is sent.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts item at position.
     */
    public void addData(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Appends item at the end.
     */
    public void addData(T item) {
        items.add(item);
        // The new item's index, e.g. 3 after appending to a list of three items.
        notifyItemInserted(items.size() - 1);
    }
}
