/*
 * Lists scan results as buttons; tapping one ends the hosting activity and hands that string back
 * to the caller as its result.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.mobile.R;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ResultViewHolder> {

    Activity activity;
    List<String> results;

    public ScanAdapter(Activity activity, List<String> results) {
        this.activity = activity;
        this.results = results;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_scan_result, viewGroup, false);
        ResultViewHolder pvh = new ResultViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder resultViewHolder, int i) {
        // Captured as final so the click handler returns the text this row was bound with.
        final String resultat = results.get(i);
        resultViewHolder.btnResultat.setText(resultat);
        resultViewHolder.btnResultat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("resultatScan", resultat);
                // Sets RESULT_OK with the chosen text in the "resultatScan" extra before
                // finishing, so the caller receives it when this activity closes.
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
        // A null result list counts as empty, so the adapter can exist before any scan has
        // produced output.
        return results == null ? 0 : results.size();
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        Button btnResultat;

        ResultViewHolder(View itemView) {
            super(itemView);
            btnResultat = itemView.findViewById(R.id.btn_resultat);
        }
    }
}
