/*
 * Lists FicheFourriere vehicle records under a header row whose button opens a map of the records
 * currently displayed, and it supports text filtering. Adapter position 0 is always the header,
 * and position p ≥ 1 shows record p - 1, which is why getItemCount adds one and onBindViewHolder
 * reads i - 1. The filter searches the full list kept in fichesFourriereCopy and swaps its result
 * into fichesFourriere, which the header, the rows and the count then read. Filtering also
 * rewrites a result-count title in the hosting activity. Each row combines the plate, identifier,
 * date with elapsed days or removal date, address with GPS distance, and optional observations.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.activites.FicheVehiculeActivity;
import com.telroren.logipol.android.activites.MapActivity;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.GenereGeoJSON;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FicheFourriereAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = "V5_FOURRIERE_AD";
    Activity activity;
    /**
     * The list currently displayed. It starts as the full list and is replaced by publishResults
     * after each filtering pass.
     */
    List<FicheFourriere> fichesFourriere;
    /**
     * The filter source. It starts as the same list object as fichesFourriere and is handed back
     * unchanged when the constraint is empty.
     */
    List<FicheFourriere> fichesFourriereCopy;
    ProgressDialog progressDialog;
    int resultsSize = -1;

    /**
     * View types returned by getItemViewType: only position 0 is TYPE_HEADER, and every other
     * position is TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public FicheFourriereAdapter(Activity activity, List<FicheFourriere> fichesFourriere) {
        this.activity = activity;
        this.fichesFourriere = fichesFourriere;
        this.fichesFourriereCopy = fichesFourriere;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The holder class follows the view type, so a header position gets rv_header and a record
        // position gets the card layout.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_fiche_fourriere, viewGroup, false);
            holder = new FicheFourriereViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_header, viewGroup, false);
            holder = new HeaderViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.btnExplore.setVisibility(View.VISIBLE);
            // The GeoJSON is built at click time from fichesFourriere, so the map shows whatever
            // the filter is displaying when the button is pressed. A null result shows a red
            // snackbar instead of opening MapActivity. Otherwise the JSON travels as the string
            // extra "geoJSON".
            headerViewHolder.btnExplore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenereGeoJSON geoJSON = new GenereGeoJSON();
                    geoJSON.setListeFichesFourriere(fichesFourriere);
                    JSONObject fichesGeoJSON = geoJSON.getGeoJSONFichesFourriere();
                    if (fichesGeoJSON == null) {
                        V5Toolkit.afficheTopSnackbar(activity, "Impossible d'afficher la carte", -1, R.color.rouge);
                    } else {
                        Intent intent = new Intent(activity, MapActivity.class);
                        intent.putExtra("geoJSON", fichesGeoJSON.toString());
                        activity.startActivity(intent);
                    }
                }
            });
        } else if (viewHolder instanceof FicheFourriereViewHolder) {

            String texteImmatriculation;
            String texteIdentifiant;
            String texteDate;
            String texteAdresse;
            String texteObservations;

            FicheFourriereViewHolder ficheFourriereViewHolder = (FicheFourriereViewHolder) viewHolder;
            // Shifted by one for the header, so adapter position 1 shows fichesFourriere.get(0).
            final FicheFourriere ficheFourriere = fichesFourriere.get(i - 1);

            texteImmatriculation = ficheFourriere.getVehicule().getImmatriculation();
            texteIdentifiant = ficheFourriere.getIdentifiant();

            if (ficheFourriere.getDate() == null) {
                // Erreur : aucune date précisée
                texteDate = "-";
            } else {
                texteDate = Constants.DATE_TIME_FORMAT.format(ficheFourriere.getDate());
            }

            String texteJours;
            // Days between now and the record's date. The branches below map -1, 0 and 1 to fixed
            // texts. For larger counts on an abusive record, the number is wrapped in a red font
            // tag, so 3 days gives "3 jours" in red.
            long nbreJours = DateUtil.getDaysDifference(new Date(), ficheFourriere.getDate());

            if (nbreJours == -1) {
                // Erreur
                texteJours = "- jours";
            } else if (nbreJours == 0) {
                // Même jour
                texteJours = "aujourd'hui";
            } else if (nbreJours == 1) {
                // 1 jour
                texteJours = nbreJours + " jour";
            } else {
                if (nbreJours > 1) {
                    // 2 jours ou plus
                    if (ficheFourriere.isAbusif()) {
                        // The font tag only takes effect because tvDate's text is passed through
                        // Html.fromHtml further down.
                        texteJours = "<font color=red>" + nbreJours + " jours</font>";
                    } else {
                        texteJours = nbreJours + " jours";
                    }
                } else texteJours = " jour";
            }

            // A removal date replaces whatever day text was chosen above, so such a row reads
            // "date (Enlèvement le date time)".
            if (ficheFourriere.getDateEnlevement() != null) {
                texteJours = "Enlèvement le " + Constants.DATE_TIME_FORMAT.format(ficheFourriere.getDateEnlevement());
            }

            // The background is set in both branches because holders are recycled; otherwise a
            // reused card could keep the red tint of an earlier abusive record. The null checks
            // cover a card layout without layout_fiche_fourriere.
            if (ficheFourriere.isAbusif()) {
                if (ficheFourriereViewHolder.layoutFicheFourriere != null) {
                    ficheFourriereViewHolder.layoutFicheFourriere.setBackgroundColor(ContextCompat.getColor(activity, R.color.rougeTransparent));
                }
            } else {
                if (ficheFourriereViewHolder.layoutFicheFourriere != null) {
                    ficheFourriereViewHolder.layoutFicheFourriere.setBackgroundColor(ContextCompat.getColor(activity, R.color.blanc));
                }
            }

            texteAdresse = ficheFourriere.getAdresse().toString();
            // Stays -1 when GPS is unavailable, which the check below reads as "no distance". A
            // NaN result from getDistance is skipped the same way.
            double distance = -1;
            if (Constants.gps.estDisponible()) {
                distance = V5Toolkit.getDistance(AppelGps.callGPS(), ficheFourriere.getLocalisation());
            }
            if (distance != -1 && !Double.isNaN(distance)) {
                // The distance is in kilometres. Values of 1 or more are rounded to two decimals,
                // so 2.3456 becomes "2.35 kilomètres". Smaller values become whole metres, so
                // 0.4567 becomes "457 mètres".
                if (distance >= 1) {
                    double roundDistance = Math.round(distance * 100) / 100.0;
                    texteAdresse += "\n(" + roundDistance + " kilomètres)";
                } else {
                    int metres = (int) Math.round((distance * 1000));
                    texteAdresse += "\n(" + metres + " mètres)";
                }
            }

            texteObservations = ficheFourriere.getObservations();
            ficheFourriereViewHolder.tvImmatriculation.setText(texteImmatriculation);
            ficheFourriereViewHolder.tvIdentifiant.setText(texteIdentifiant);
            // The combined "date (days)" string is parsed as HTML so that the red tag is rendered
            // as colour.
            ficheFourriereViewHolder.tvDate.setText(Html.fromHtml(texteDate + " (" + texteJours + ")"));
            ficheFourriereViewHolder.tvAdresse.setText(texteAdresse);
            // Null, empty or whitespace-only observations hide the line. Visibility is set both
            // ways because the holder may be reused.
            if (texteObservations == null || texteObservations.trim().equals("")) {
                ficheFourriereViewHolder.tvObservations.setVisibility(View.GONE);
            } else {
                ficheFourriereViewHolder.tvObservations.setVisibility(View.VISIBLE);
                ficheFourriereViewHolder.tvObservations.setText("Observations : " + texteObservations);
            }
            ficheFourriereViewHolder.iv.setImageResource(R.drawable.car_compact_gray);
            // Clicking the card opens FicheVehiculeActivity with the whole record as the extra
            // "vehicule". For putExtra to accept it, FicheFourriere must be Parcelable or
            // Serializable.
            ficheFourriereViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FicheVehiculeActivity.class);
                    intent.putExtra("vehicule", ficheFourriere);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Plus one for the header, so an empty list still shows the header row.
        return fichesFourriere.size() + 1;
    }

    public class FicheFourriereViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layoutFicheFourriere;
        TextView tvImmatriculation;
        TextView tvIdentifiant;
        TextView tvDate;
        TextView tvAdresse;
        TextView tvObservations;
        CardView cv;
        ImageView iv;

        FicheFourriereViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            layoutFicheFourriere = itemView.findViewById(R.id.layout_fiche_fourriere);
            tvImmatriculation = itemView.findViewById(R.id.tv_immatriculation);
            tvIdentifiant = itemView.findViewById(R.id.tv_identifiant);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvAdresse = itemView.findViewById(R.id.tv_adresse);
            tvObservations = itemView.findViewById(R.id.tv_observations);
            iv = itemView.findViewById(R.id.iv);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public Button btnExplore;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            btnExplore = itemView.findViewById(R.id.btn_explore);
        }
    }

    public int getResultsSize() {
        return resultsSize;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. Android runs performFiltering on a worker thread
        // and publishResults on the UI thread.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Replaces the displayed list and redraws everything. The header stays at position
                // 0 because getItemViewType depends only on position.
                fichesFourriere = (List<FicheFourriere>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<FicheFourriere> filteredResults;
                // An empty constraint restores the full list. Any other constraint is lower-cased
                // and matched by getFilteredResults.
                if (constraint.length() == 0) {
                    filteredResults = fichesFourriereCopy;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;
                final int sizeFiltre = filteredResults.size();
                final int sizeListe = fichesFourriereCopy.size();
                // Because performFiltering is off the UI thread, the title text is set through
                // post. The sizes are copied into final locals first so the Runnable can read
                // them.
                final TextView tvTitreVehicules = activity.findViewById(R.id.tv_titre_vehicules);
                tvTitreVehicules.post(new Runnable() {
                    @Override
                    public void run() {
                        // With 10 records: all 10 matching gives "10 véhicules", 1 match gives "1
                        // résultat", and 0 matches gives "0 résultats".
                        String pluriel = (sizeFiltre == 1) ? "" : "s";
                        String libelle = (sizeFiltre == sizeListe) ? "véhicule" : "résultat";
                        if (tvTitreVehicules != null) {
                            tvTitreVehicules.setText(sizeFiltre + " " + libelle + pluriel);
                        }
                    }
                });
                return results;
            }
        };
    }

    /**
     * Case-insensitive substring match on the identifier or the plate, with both sides
     * lower-cased, so "ab" matches the plate "AB-123-CD". It always scans the full copy, not the
     * current result, and it keeps the original order.
     */
    protected List<FicheFourriere> getFilteredResults(String constraint) {
        List<FicheFourriere> results = new ArrayList<>();

        for (FicheFourriere item : fichesFourriereCopy) {
            if (item.getIdentifiant().toLowerCase().contains(constraint) ||
                    item.getVehicule().getImmatriculation().toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; everything else maps to a record.
        if (position == 0)
            return TYPE_HEADER;
        return TYPE_ITEM;
    }
}
