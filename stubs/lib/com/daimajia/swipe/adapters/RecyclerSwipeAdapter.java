// Stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter (com.daimajia.swipe, not served by any registry
// here): a RecyclerView adapter that names the swipe layout of each row. Nothing here swipes; the app
// swipes with ItemTouchHelper.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** The id of the row's swipe layout, 0 for none. */
    public abstract int getSwipeLayoutResourceId(int position);
}
