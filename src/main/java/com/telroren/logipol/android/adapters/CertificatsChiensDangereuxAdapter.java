/*
 * Shows a list of dog certificates (CertificatChien) in a RecyclerView, one row per entry of the
 * list passed to the constructor. onCreateViewHolder inflates a row, and its holder looks up the
 * child views once. onBindViewHolder then fills those cached views for position i. The row count,
 * the binding and getCertifChienDangereux all read that same list by index, with no header or
 * offset.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.CertificatChien;
import com.telroren.logipol.mobile.R;

import java.util.List;

public class CertificatsChiensDangereuxAdapter extends RecyclerView.Adapter<CertificatsChiensDangereuxAdapter.CertificatsChienDangereuxViewHolder> {

    Activity activity;
    /**
     * Only the reference is stored, so the list is not copied. getItemCount and every lookup read
     * it live, which means a caller that changes the list has to notify the adapter itself.
     */
    List<CertificatChien> certifsChiensDangereux;

    public CertificatsChiensDangereuxAdapter(Activity activity, List<CertificatChien> certifsChiensDangereux) {
        this.activity = activity;
        this.certifsChiensDangereux = certifsChiensDangereux;
    }

    @Override
    public CertificatsChienDangereuxViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_certif_chien_dangereux, viewGroup, false);
        CertificatsChienDangereuxViewHolder pvh = new CertificatsChienDangereuxViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(CertificatsChienDangereuxViewHolder CertificatsChienDangereuxViewHolder, int i) {
        CertificatChien chien = certifsChiensDangereux.get(i);

        // Every row gets the same certificate drawable, taken from the activity's resources.
        CertificatsChienDangereuxViewHolder.imgCertif.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.certificate));

        // A certificate with no date shows "Date : -" instead of passing null to the formatter.
        if (chien.getDate() != null) {
            CertificatsChienDangereuxViewHolder.tvDate.setText("Date : " + Constants.DATE_FORMAT.format(chien.getDate()));
        } else {
            CertificatsChienDangereuxViewHolder.tvDate.setText("Date : -");
        }
        CertificatsChienDangereuxViewHolder.tvType.setText("Type : " + chien.getType());
        // A notation of -1 means there is none, and the line is hidden with GONE so it takes no
        // space. Both branches set the visibility because holders are recycled. A row hidden for
        // one certificate may be reused for one scored 3, which must show "Notation : 3" again.
        if (chien.getNotation() != -1) {
            CertificatsChienDangereuxViewHolder.tvNotation.setText("Notation : " + chien.getNotation());
            CertificatsChienDangereuxViewHolder.tvNotation.setVisibility(View.VISIBLE);
        } else {
            CertificatsChienDangereuxViewHolder.tvNotation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return certifsChiensDangereux.size();
    }

    /**
     * Positional accessor on the same list that binding uses. Like List.get, it throws
     * IndexOutOfBoundsException outside 0..size-1.
     */
    public CertificatChien getCertifChienDangereux(int position) {
        return certifsChiensDangereux.get(position);
    }

    /**
     * Caches the row's child views so binding does no findViewById. An id missing from the
     * inflated layout leaves its field null.
     */
    public static class CertificatsChienDangereuxViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        ImageView imgCertif;
        TextView tvDate;
        TextView tvType;
        TextView tvNotation;

        CertificatsChienDangereuxViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout_certif_chien_dgrx);
            imgCertif = itemView.findViewById(R.id.img_certif);
            tvDate = itemView.findViewById(R.id.tv_date_certif_chien_dgrx);
            tvType = itemView.findViewById(R.id.tv_type_certif_chien_dgrx);
            tvNotation = itemView.findViewById(R.id.tv_notation_certif_chien_dgrx);
        }
    }
}
