/*
 * Callbacks from the adapter to start a handle drag and to report drops and row clicks.
 */
package com.telroren.logipol.android.util.draggableRecyclerView;

import androidx.recyclerview.widget.RecyclerView;

public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
    void itemMoved();

    void itemClicked(int adapterPosition);
}
