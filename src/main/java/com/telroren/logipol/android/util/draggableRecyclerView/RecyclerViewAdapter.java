/*
 * Shows a list of RecyclerViewItem rows, inflated from cardview_row, and lets the user reorder
 * them by dragging. Each row's icon and enabled state come from its item's state. Pressing the
 * handle of a draggable row asks the StartDragListener to start a drag. ItemMoveCallback then
 * calls onRowSelected, onRowMoved at each crossing, and onRowClear on release. The list given to
 * the constructor is kept and reordered in place, so the caller sees the new order.
 */
package com.telroren.logipol.android.util.draggableRecyclerView;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 *  adapter custom pour une recycler view avec sa structure RecyclerViewItem*/
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>
        implements ItemMoveCallback.ItemTouchHelperContract<RecyclerViewAdapter.MyViewHolder>
{
    private ArrayList<RecyclerViewItem> data;
    private final StartDragListener mStartDragListener;


    public RecyclerViewAdapter(ArrayList<RecyclerViewItem> data, StartDragListener startDragListener) {
        mStartDragListener = startDragListener;
        this.data = data;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int vtype) {

        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_row, viewGroup, false);
        MyViewHolder myViewHolder = new MyViewHolder(rowView);

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int position) {

        // Holders are recycled, so every attribute a branch below can change is reset first.
        // Otherwise a row could keep a dimmed title or hidden icon from an earlier item.
        myViewHolder.mTitle.setText(data.get(position).getLibelle());
        myViewHolder.mTitle.setAlpha(1f);
        myViewHolder.imageView.setVisibility(View.VISIBLE);
        myViewHolder.imageView.setEnabled(true);
        myViewHolder.rowView.setEnabled(true);

        // The row labelled exactly Favoris shows a star, and its listener does nothing. This
        // replaces any drag listener left by recycling, so that row cannot be dragged from its
        // icon.
        if (data.get(position).getLibelle().equals("Favoris")) {
            myViewHolder.imageView.setImageDrawable(ContextCompat
                    .getDrawable(myViewHolder.imageView.getContext(), R.drawable.ic_star_yellow));
            myViewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });
        }
        else if(data.get(position).isDisponible() && data.get(position).isDraggable()){
            myViewHolder.imageView.setImageDrawable(ContextCompat
                    .getDrawable(myViewHolder.imageView.getContext(), R.drawable.ic_list_order));
            myViewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The drag starts on the first touch of the handle, not on a long press;
                    // returning false leaves the event to other handlers.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mStartDragListener.requestDrag(myViewHolder);
                    }
                    return false;
                }
            });
        }
        else if (data.get(position).isDisponible() && !data.get(position).isDraggable()){
            myViewHolder.imageView.setVisibility(View.INVISIBLE);
            myViewHolder.imageView.setEnabled(false);
        }
        else {
            // Unavailable rows are disabled so their clicks are not delivered, dimmed to half
            // opacity, and show no icon.
            myViewHolder.rowView.setEnabled(false);
            myViewHolder.mTitle.setAlpha(0.5f);
            myViewHolder.imageView.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // pour les edit position speciales ( Dans favoris, pour etre a zero )
        if(toPosition == 0){return;}

        // Adjacent swaps shift the items in between by one. From 1 to 3 swaps (1,2) then (2,3):
        // the dragged item lands at 3 and the old items 2 and 3 move to 1 and 2, matching
        // notifyItemMoved.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        // triggered quand une drag commence
        myViewHolder.rowView.setBackgroundColor(ContextCompat
                .getColor(myViewHolder.rowView.getContext(), R.color.bleuClair));
        // 128 out of 255 makes the highlight drawable just set about half transparent.
        myViewHolder.rowView.getBackground().setAlpha(128);

    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        // triggered quand une drag s'arrete
        myViewHolder.rowView.setBackgroundColor(ContextCompat
                .getColor(myViewHolder.rowView.getContext(), R.color.defaut_android_background));
        // Runs on every release, whether or not the row moved, after the background is restored.
        mStartDragListener.itemMoved();

    }


    /**
     *  Le holder custom pour la cardView / cardView_row
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        ImageView imageView;
        View rowView;

        public MyViewHolder(View view) {
            super(view);
            this.rowView = view;
            // click listener sur l'ensemble de la view
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns NO_POSITION (-1) while the row is being removed
                    // or is pending layout.
                    mStartDragListener.itemClicked(getAdapterPosition());
                }
            });

            mTitle =  view.findViewById(R.id.txtTitle);
            imageView =  view.findViewById(R.id.imageView);

        }
    }

    public RecyclerViewItem getItem(int position) {
        // Positions follow the list's current, possibly dragged, order.
        return data.get(position);
    }


}
