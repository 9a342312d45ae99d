package com.telroren.logipol.android.util.adapters;

import android.content.Context;

import java.util.List;

/**
 * Autocomplétion sur une liste de libellés (catégories de permis, modèles de véhicule).
 */
public class AutoCompleteStringAdapter extends AutoCompleteAdapter<String> {

    public AutoCompleteStringAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    String libelle(String libelle) {
        return libelle;
    }
}
