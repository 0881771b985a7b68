/*
 * Binds list items to row views: getView builds a new row with initialize and tags it with this
 * holder, or re-fetches a recycled row's children with getViews, then records the position and
 * fills the row with update.
 */
package com.syvitix.androidgvnu.mediapicker.ui.holders;

import android.content.Context;
import android.view.View;

/**
 * A list row's views. The row built for a holder carries it as its tag, so a recycled row comes
 * back to the same holder.
 */
public abstract class Holder<T> {
    private int position;

    public View getView(Context c, View convertView, int position, T item) {
        int viewType = getViewType(item);
        View view = convertView;
        if (view == null) {
            view = initialize(c, viewType, item);
            view.setTag(this);
        } else {
            getViews(view, viewType);
        }
        // Set on every call, so getPosition gives the position of the item last bound to this row.
        this.position = position;
        update(c, viewType, item);
        return view;
    }

    public int getPosition() {
        return position;
    }

    protected abstract int getViewType(T item);

    protected abstract View initialize(Context c, int viewType, T item);

    protected abstract void getViews(View convertView, int viewType);

    protected abstract void update(Context c, int viewType, T item);

    protected abstract void clear();
}
