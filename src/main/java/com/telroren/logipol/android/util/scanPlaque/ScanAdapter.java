/*
 * Binds a list of ScanItem values to a RecyclerView, with one button per item that shows its value
 * in the primary colour. Tapping a button sets RESULT_OK on the host activity, puts the value in
 * the "resultatScan" extra and finishes the activity. Tapping a row is therefore how a chosen scan
 * value leaves the screen.
 */
package com.telroren.logipol.android.util.scanPlaque;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.R;
import com.telroren.logipol.android.util.ColorResources;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ResultViewHolder> {

    /**
     * Host activity whose result is set, and which is finished, when a row is tapped.
     */
    Activity activity;
    /**
     * Used as given. ScanActivity passes either its live list or a copy capped at three items.
     */
    List<ScanItem> results;

    public ScanAdapter(Activity activity, List<ScanItem> results) {
        this.activity = activity;
        this.results = results;
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        Button btnResultat;

        ResultViewHolder(View itemView) {
            super(itemView);
            btnResultat = itemView.findViewById(R.id.btn_resultat);
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_scan_result, viewGroup, false);
        ResultViewHolder resultViewHolder = new ResultViewHolder(v);
        return resultViewHolder;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder resultViewHolder, int i) {
        // Held in a final local so the click listener returns the value bound to this row.
        final String resultat = results.get(i).getValeur();

        resultViewHolder.btnResultat.setText(resultat);
        resultViewHolder.btnResultat.setTextColor(ColorResources.colorPrimary);
        resultViewHolder.btnResultat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("resultatScan", resultat);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return results == null ? 0 : results.size();
    }
}
