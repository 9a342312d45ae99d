/*
 * Shows FichePatrouille records from the shared static list ListesV5.listeFichePatrouille rather
 * than from a list given to the adapter. The item count and the binding both read that field
 * directly, so whoever changes it has to notify the adapter. Each card shows the name, the date,
 * the description and the done/total pass counts. A record whose counts are equal switches to a
 * green badge and image. Clicking a card opens FichePatrouilleActivity only when the record has at
 * least one habitation; otherwise it shows a snackbar.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.activites.FichePatrouilleActivity;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;

public class FichePatrouilleAdapter extends RecyclerView.Adapter<FichePatrouilleAdapter.FichePatrouilleViewHolder> {

    /**
     * Used to load drawables, to start FichePatrouilleActivity and as the host for the snackbar.
     */
    Activity activity;

    public FichePatrouilleAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public FichePatrouilleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_fiche_patrouille, viewGroup, false);
        FichePatrouilleViewHolder pvh = new FichePatrouilleViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(FichePatrouilleViewHolder FichePatrouilleViewHolder, int i) {

        // The position indexes the static list directly, with no header offset.
        final FichePatrouille fichePatrouille = ListesV5.listeFichePatrouille.get(i);

        String nom = fichePatrouille.getNom();
        String date = Constants.DATE_FORMAT.format(fichePatrouille.getDate());
        String description = fichePatrouille.getDescription();
        int nbPassagesFaits = fichePatrouille.getNbPassagesFaits();
        int nbPassages = fichePatrouille.getNbPassages();
        fichePatrouille.getPhotoId();

        FichePatrouilleViewHolder.nomFP.setText(nom);
        FichePatrouilleViewHolder.dateFP.setText("(" + date + ")");
        FichePatrouilleViewHolder.descriptionFP.setText(description);
        // Done and total passes go into two separate views, for example 3 and 5.
        FichePatrouilleViewHolder.passagesFaitsFP.setText(String.valueOf(nbPassagesFaits));
        FichePatrouilleViewHolder.passagesFP.setText(String.valueOf(nbPassages));

        int backgroundPassages, photo;
        // The record counts as complete only when the two counts are exactly equal. So 5 of 5
        // turns green, 3 of 5 stays grey, and 0 of 0 also turns green. Both branches assign a
        // background and an image, so a recycled card loses the colours of its previous record.
        if (nbPassagesFaits == nbPassages) {
            backgroundPassages = R.drawable.background_radius_green;
            photo = R.drawable.houses_vert;
        } else {
            backgroundPassages = R.drawable.background_radius_gray;
            photo = R.drawable.houses;
        }

        FichePatrouilleViewHolder.layoutPassagesFP.setBackground(ContextCompat.getDrawable(activity, backgroundPassages));
        FichePatrouilleViewHolder.photoFP.setImageResource(photo);

        // The record is captured as a final local, so each bind attaches a listener for the record
        // now shown. setOnClickListener replaces the one set by an earlier bind.
        FichePatrouilleViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty habitation list shows the snackbar "Fiche OTV vide" instead of
                // opening the detail screen. A non-empty list passes the whole record as the extra
                // "fichePatrouille".
                if (fichePatrouille.getListeHabitations() != null && fichePatrouille.getListeHabitations().size() > 0) {
                    Intent intent = new Intent(activity, FichePatrouilleActivity.class);
                    intent.putExtra("fichePatrouille", fichePatrouille);
                    activity.startActivity(intent);
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Fiche OTV vide", -1, R.color.colorPrimaryDark);
                }

            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Read on every call, so the count follows the static list as it is at that moment.
        return ListesV5.listeFichePatrouille.size();
    }

    /**
     * Caches the card's child views at creation so binding does no lookups.
     */
    public class FichePatrouilleViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView nomFP;
        TextView dateFP;
        TextView descriptionFP;
        TextView passagesFaitsFP;
        TextView passagesFP;
        ImageView photoFP;
        LinearLayout layoutPassagesFP;

        FichePatrouilleViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            nomFP = itemView.findViewById(R.id.nom_fp);
            dateFP = itemView.findViewById(R.id.date_fp);
            descriptionFP = itemView.findViewById(R.id.description_fp);
            layoutPassagesFP = itemView.findViewById(R.id.layout_passages_fp);
            passagesFaitsFP = itemView.findViewById(R.id.passages_faits_fp);
            passagesFP = itemView.findViewById(R.id.passages_fp);
            photoFP = itemView.findViewById(R.id.photo_fp);
        }
    }
}
