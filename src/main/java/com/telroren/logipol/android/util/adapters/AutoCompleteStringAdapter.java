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
 * Autocomplétion sur une liste de libellés (catégories de permis, modèles de véhicule) : le texte
 * saisi est cherché sans accents et sans tenir compte de la casse.
 */
public class AutoCompleteStringAdapter extends ArrayAdapter<String> {
    List<String> items, tempItems, suggestions;
    Context context;

    public AutoCompleteStringAdapter(Context context, List<String> items) {
        super(context, 0, 0, items);

        this.context = context;
        this.items = items;
        // Copie : clear() et addAll() de publishResults modifient items.
        tempItems = new ArrayList<String>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autocomplete_item, parent, false);
        }
        TextView lblName = (TextView) convertView.findViewById(R.id.lbl_name);
        if (lblName != null)
            lblName.setText(items.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    // On retire les accents pour la recherche
    private static String normalise(String texte) {
        return Normalizer.normalize(texte, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
    }

    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                String recherche = normalise(constraint.toString());

                suggestions.clear();
                for (String libelle : tempItems) {
                    if (normalise(libelle).contains(recherche)) {
                        suggestions.add(libelle);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Un résultat vide laisse la liste précédente affichée.
            if (filterResults != null && filterResults.count > 0) {
                ArrayList<String> filterList = new ArrayList<String>((ArrayList<String>) filterResults.values);
                Collections.sort(filterList);

                clear();
                addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };
}
