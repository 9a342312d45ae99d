package com.telroren.logipol.android.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Autocomplétion sur une liste d'Item (pays, rues) : le texte saisi, sans accents et en
 * minuscules, est cherché dans le libellé normalisé de chaque Item.
 */
public class AutoCompleteItemAdapter extends ArrayAdapter<Item> {
    List<Item> items, tempItems, suggestions;
    Context context;

    public AutoCompleteItemAdapter(Context context, List<Item> items) {
        super(context, 0, 0, items);

        this.context = context;
        this.items = items;
        // Copie : clear() et addAll() de publishResults modifient items.
        tempItems = new ArrayList<Item>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autocomplete_item, parent, false);
        }
        Item item = items.get(position);
        if (item != null) {
            TextView lblName = (TextView) convertView.findViewById(R.id.lbl_name);
            if (lblName != null)
                lblName.setText(item.getLibelle());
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
            return resultValue != null ? ((Item) resultValue).getLibelle() : null;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // On retire les accents pour la recherche
                constraint = Normalizer.normalize(constraint.toString(), Normalizer.Form.NFD);
                constraint = constraint.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();

                suggestions.clear();
                for (Item item : tempItems) {
                    if (item.getLibelleNormalise().contains(constraint)) {
                        suggestions.add(item);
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
                ArrayList<Item> filterList = new ArrayList<Item>((ArrayList<Item>) filterResults.values);
                Collections.sort(filterList, new Comparator<Item>() {
                    public int compare(Item a, Item b) {
                        return a.getLibelle().compareTo(b.getLibelle());
                    }
                });

                clear();
                addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };
}
