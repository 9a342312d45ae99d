/*
 * Shows Animal records as cards from the list given at construction. Card clicks are forwarded to
 * an animalClickListener supplied by the caller, so the adapter starts no activity itself.
 * onBindViewHolder fills the holder's cached views for position i and then calls bind, which ties
 * the card's click to the animal now shown there. getAnimal exposes the same list by index.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Animal;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.animalClickListener;
import com.telroren.logipol.mobile.R;

import java.util.List;

public class FichesAnimauxAdapter extends RecyclerView.Adapter<FichesAnimauxAdapter.ChienDangereuxViewHolder> {

    Activity activity;
    List<Animal> listeAnimaux;
    /**
     * Callback handed to each holder at bind time. It receives the Animal of the clicked card.
     */
    animalClickListener listener;

    public FichesAnimauxAdapter(Activity activity, List<Animal> listeAnimaux, animalClickListener listener) {
        this.activity = activity;
        this.listeAnimaux = listeAnimaux;
        this.listener = listener;
    }

    @Override
    public ChienDangereuxViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_chien_dangereux, viewGroup, false);
        ChienDangereuxViewHolder pvh = new ChienDangereuxViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ChienDangereuxViewHolder ChienDangereuxViewHolder, int i) {
        Animal animal = listeAnimaux.get(i);

        // The identifier, name and race are always shown. The name and race carry a French label,
        // so a name "Rex" reads "Nom : Rex".
        ChienDangereuxViewHolder.tvIdentifiant.setText(animal.getIdentifiant());
        ChienDangereuxViewHolder.tvDate.setText(Constants.DATE_FORMAT.format(animal.getDateFiche()));
        ChienDangereuxViewHolder.tvNomChien.setText("Nom : " + animal.getNomAnimal());
        // The type line is shown only when MobileToolkit.isEmpty reports the type as non-empty;
        // otherwise it is removed with GONE. Both branches set visibility because cards are
        // recycled.
        if (!MobileToolkit.isEmpty(animal.getType())) {
            ChienDangereuxViewHolder.tvTypeAnimal.setText("Animal : " + animal.getType());
            ChienDangereuxViewHolder.tvTypeAnimal.setVisibility(View.VISIBLE);
        } else {
            ChienDangereuxViewHolder.tvTypeAnimal.setVisibility(View.GONE);
        }
        ChienDangereuxViewHolder.tvRace.setText("Race : " + animal.getRace());
        // Bound after the texts so the click handler refers to the same animal the card displays.
        ChienDangereuxViewHolder.bind(animal, listener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return listeAnimaux.size();
    }

    /**
     * Positional accessor on the list that binding uses. Like List.get, it throws outside
     * 0..size-1.
     */
    public Animal getAnimal(int position) {
        return listeAnimaux.get(position);
    }

    /**
     * Static holder that caches the card's views. cv is the click target used by bind.
     */
    public static class ChienDangereuxViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layoutCv;
        TextView tvIdentifiant;
        TextView tvDate;
        TextView tvNomChien;
        TextView tvTypeAnimal;
        TextView tvRace;
        CardView cv;

        ChienDangereuxViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            layoutCv = itemView.findViewById(R.id.layout_cv);
            tvIdentifiant = itemView.findViewById(R.id.tv_identifiant);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvNomChien = itemView.findViewById(R.id.tv_nom_chien);
            tvTypeAnimal = itemView.findViewById(R.id.tv_type_animal);
            tvRace = itemView.findViewById(R.id.tv_race);
        }

        /**
         * The animal and listener are captured through final parameters. Each click therefore
         * reports the animal bound most recently to this card, since setOnClickListener replaces
         * any earlier handler on a recycled card.
         */
        public void bind(final Animal animal, final animalClickListener listener) {
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAnimalClick(animal);
                }
            });
        }
    }
}
