/*
 * Feeds the generic AutoCompleteAdapter a list of Item values, giving it the text of each item's
 * getLibelle() as the label through libelle.
 */
package com.telroren.logipol.android.util.adapters;

import android.content.Context;

import com.telroren.logipol.android.util.objets.Item;

import java.util.List;

/**
 * Autocomplétion sur une liste d'Item (pays, rues).
 */
public class AutoCompleteItemAdapter extends AutoCompleteAdapter<Item> {

    public AutoCompleteItemAdapter(Context context, List<Item> items) {
        super(context, items);
    }

    @Override
    String libelle(Item item) {
        return item.getLibelle();
    }
}
