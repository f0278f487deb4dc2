/*
 * Row holder that caches child views by id in a SparseArray, so repeated binds skip findViewById.
 * setText casts the view to TextView, so the id must name a TextView in this row.
 */
package com.fc.tjlib.easyrecyclerviewadapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row's holder that finds child views by id once and keeps them.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The child view with that id in this row, or null when the row has none.
     */
    public View getView(int viewId) {
        View view = views.get(viewId);
        // Only views that are found get cached, so a missing id is searched for again on every
        // call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return view;
    }

    /**
     * Sets the text of the TextView with that id.
     */
    public BaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }
}
