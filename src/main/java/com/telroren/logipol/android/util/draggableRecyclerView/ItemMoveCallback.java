package com.telroren.logipol.android.util.draggableRecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemMoveCallBack est un callBack qui pourra etre envoyé a l'objet ItemTouchHelper
 * un ItemTouchHelper permet d'utiliser la fonctionnalité d'autoDrag
 * affecter ce ItemTouchHelper à une recyclerView, puis le start une fois que l'on veut pouvoir déplacer un ViewHolder ( déjà existant et inflaté )
 * c'est juste un peu simplifier, mais l'objet ItemTouchHelper s'occupe de drager une view de recycler
 * dès lors que le premier appel a la méthode attachToRecyclerView a été faite
 * une fois que l'on a fait le premier appel a attachToRecyclerView, on peu appeler startDrag, qui ajoutera les composants graphiques nécessaires
 * à la view attaché
 */
public class ItemMoveCallback<VH extends RecyclerView.ViewHolder> extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract<VH> mAdapter;
    private final boolean appuiLong;


    public interface ItemTouchHelperContract<VH> {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(VH myViewHolder);

        void  onRowClear(VH myViewHolder);
    }

    public ItemMoveCallback(ItemTouchHelperContract<VH> adapter) {
        this(adapter, false);
    }

    /**
     * appuiLong : éléments sans poignée (grille de ModuleAdapter), le glisser démarre par un appui
     * long et va dans les quatre directions.
     */
    public ItemMoveCallback(ItemTouchHelperContract<VH> adapter, boolean appuiLong) {
        mAdapter = adapter;
        this.appuiLong = appuiLong;
    }

    /**
     * Without appuiLong, a drag starts only when the adapter's handle listener calls
     * requestDrag on ACTION_DOWN.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return appuiLong;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Without appuiLong only vertical drags are allowed. Swipe flags are 0, so onSwiped is never reached.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //dictate which direction to allow for drag and swipe.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | (appuiLong ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //called when the item has been dragged to a new position
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());

        // True is returned even when the adapter ignores a move onto position 0.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        //called when an item has been swiped off the screen
    }

    /**
     * The idle state comes with a null holder when the row is released. Only non-idle states
     * highlight the row; clearView resets it.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        //called once an object has been selected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {

            mAdapter.onRowSelected((VH) viewHolder);

        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * super runs first so ItemTouchHelper restores the view before the adapter repaints its
     * background and notifies the listener.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //called once an object has been "let go".

        super.clearView(recyclerView, viewHolder);

        mAdapter.onRowClear((VH) viewHolder);
    }
}
