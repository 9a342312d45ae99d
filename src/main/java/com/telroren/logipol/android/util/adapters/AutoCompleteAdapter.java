/*
 * Base adapter for autocompletion fields whose subclasses supply only the label of an element. The
 * filter searches a copy of the starting list, taken at construction, using accent- and
 * case-insensitive substring matching. It then replaces the displayed items with the matches
 * sorted by label. getView and convertResultToString both show that same label.
 */
package com.telroren.logipol.android.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telroren.logipol.mobile.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Autocomplétion : le texte saisi, sans accents et en minuscules, est cherché dans le libellé de
 * chaque élément, normalisé de même. Les suggestions sont triées par libellé.
 */
abstract class AutoCompleteAdapter<T> extends ArrayAdapter<T> {
    private final List<T> items, tempItems, suggestions = new ArrayList<>();

    AutoCompleteAdapter(Context context, List<T> items) {
        super(context, 0, 0, items);
        this.items = items;
        // Copie : clear() et addAll() de publishResults modifient items.
        tempItems = new ArrayList<>(items);
    }

    /**
     * This single text is used for display, matching, sorting and the value placed in the field.
     */
    abstract String libelle(T element);

    // On retire les accents pour la recherche
    static String normalise(String texte) {
        // NFD splits accented letters into a base letter plus a combining mark, which the
        // non-ASCII removal drops, so "Élève" becomes "eleve"; other non-ASCII characters are
        // removed too.
        return Normalizer.normalize(texte, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_item, parent, false);
        }
        T element = items.get(position);
        TextView lblName = (TextView) convertView.findViewById(R.id.lbl_name);
        if (element != null && lblName != null)
            lblName.setText(libelle(element));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private final Filter nameFilter = new Filter() {
        @Override
        @SuppressWarnings("unchecked")
        public CharSequence convertResultToString(Object resultValue) {
            return resultValue != null ? libelle((T) resultValue) : null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint gives count 0, which publishResults treats as no change.
            if (constraint == null) {
                return new FilterResults();
            }
            String recherche = normalise(constraint.toString());
            List<T> suggestions = new ArrayList<>();
            // The search always runs on tempItems, so a narrower search after a wider one still
            // sees every element; an empty search matches all, since any string contains "".
            for (T element : tempItems) {
                if (normalise(libelle(element)).contains(recherche)) {
                    suggestions.add(element);
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Un résultat vide laisse la liste précédente affichée.
            if (filterResults != null && filterResults.count > 0) {
                List<T> filterList = new ArrayList<>((List<T>) filterResults.values);
                // String.compareTo works on the raw labels, so uppercase sorts before lowercase
                // and accented letters after plain ones: "Zoé" comes before "alpha".
                Collections.sort(filterList, (a, b) -> libelle(a).compareTo(libelle(b)));
                clear();
                addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };
}
