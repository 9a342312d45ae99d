/*
 * Suggests vehicle makes in an autocomplete field, showing each make's label in the
 * autocomplete_item layout. The base adapter works on the list passed in, so the filter's clear
 * and addAll change items, while tempItems keeps a full copy to search. The filter strips accents
 * from the typed text, lowercases it and keeps the makes whose normalised label contains it. It
 * then replaces the shown list with those matches sorted by label.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.mobile.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoCompleteMarquesAdapter extends ArrayAdapter<MarqueVehicule> {
    List<MarqueVehicule> items, tempItems, suggestions;
    Context context;



    public AutoCompleteMarquesAdapter(Context context, List<MarqueVehicule> items) {
        super(context, 0, 0, items);

        this.context = context;
        this.items = items;
        // A separate full copy, because items shrinks each time filter results are published.
        tempItems = new ArrayList<MarqueVehicule>(items);
        suggestions = new ArrayList<>();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; a new one is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autocomplete_item, parent, false);
        }
        MarqueVehicule v = items.get(position);
        if (v != null) {
            TextView lblName = (TextView) convertView.findViewById(R.id.lbl_name);
            if (lblName != null)
                lblName.setText(v.getLibelle());
        }
        return convertView;
    }




    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // This label is the text put in the field when a suggestion is picked.
            return resultValue != null ? ((MarqueVehicule)resultValue).getLibelle() : null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint gives a count of 0, so publishResults leaves the shown list as it
            // is.
            if (constraint != null) {
                // On retire les accents pour la recherche
                constraint = Normalizer.normalize(constraint.toString(), Normalizer.Form.NFD);
                // NFD splits accented letters into a base letter plus a mark, and the mark is then
                // removed: "Citroën" becomes "citroen".
                constraint = constraint.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();

                // Each call fills its own list; publishResults copies it before using it.
                List<MarqueVehicule> suggestions = new ArrayList<>();
                for (MarqueVehicule marque : tempItems) {
                    if (marque.getLibelleNormalise().contains(constraint)) {
                        suggestions.add(marque);
                    }
                }
                if(suggestions.size()==0){
                    for (MarqueVehicule marque : tempItems) {
                        if (marque.getLibelleNormalise().contains(constraint)) {
                            suggestions.add(marque);
                        }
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
            // With no match, the previous suggestions stay on screen.
            if(filterResults != null && filterResults.count > 0)
            {
                ArrayList<MarqueVehicule> filterList = new ArrayList<MarqueVehicule>((ArrayList<MarqueVehicule>)filterResults.values);
                // Sorts alphabetically by label; a pair with a null entry compares as -1.
                Collections.sort(filterList, new Comparator<MarqueVehicule>() {
                    public int compare(MarqueVehicule a, MarqueVehicule b) {
                        if(a!=null && b!=null)
                            return a.getLibelle().compareTo(b.getLibelle());
                        return -1;
                    }
                });

                // Replaces the adapter contents with the sorted matches, and notifyDataSetChanged
                // refreshes the dropdown.
                clear();

                addAll(filterList);
                notifyDataSetChanged();
            }
        }


    };
}
