/*
 * Builds list rows for MainCourante entries on top of ArrayAdapter, which holds the items and
 * answers getItem. getView reuses or inflates the layout id given to the constructor. It sets the
 * title to "identifier - date time" and the description to the nature-of-facts label.
 */
package com.telroren.logipol.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.MainCourante;
import com.telroren.logipol.mobile.R;

import java.util.List;

public class ModifMcAdapter extends ArrayAdapter<MainCourante> {

    List<MainCourante> mcs;
    private int resourceLayout;
    private Context context;

    public ModifMcAdapter(Context context, int resource, List<MainCourante> items) {
        super(context, resource, items);
        resourceLayout = resource;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled convertView is reused as it is, and the layout is inflated only when none is
        // supplied.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(resourceLayout, null);
        }

        MainCourante mc = getItem(position);

        if (mc != null) {
            TextView tvTitre = v.findViewById(R.id.tv_titre_mc);
            TextView tvDescription = v.findViewById(R.id.tv_description_mc);

            // The null checks let a layout lacking one of the two ids still work; only the views
            // present are filled.
            if (tvTitre != null) {
                tvTitre.setText(mc.getIdentifiant() + " - " + Constants.DATE_TIME_FORMAT.format(mc.getDateSaisie()));
            }
            if (tvDescription != null) {
                // A null label becomes an empty string, so a reused row does not keep the previous
                // entry's description.
                if (mc.getLibelleNatureFaits() != null) {
                    tvDescription.setText(mc.getLibelleNatureFaits());
                } else {
                    tvDescription.setText("");
                }
            }
        }

        return v;

    }

}
