package com.telroren.logipol.android.util.draggableRecyclerView;

/**
 * Interface pour caster les data pour la drag recycler view
 * le but étant de rendre flexible et bouger les donné pour d'autres items que pour des string
 */
public interface RecyclerViewItem {
    boolean isDisponible();

    boolean isDraggable();

    /**
     * Must not return null; the adapter calls equals on it.
     */
    String getLibelle();
}
