/*
 * Lists the mains courantes entered on this device that can still be reopened, and opens
 * SaisieMCActivity either empty or for a chosen entry. Entries are stored as a JSON array under
 * the key "saisiesMCV5" through OperationsListes and mirrored in ListesV5.listeIdMcSaisies.
 * onCreateView drops entries older than the DateUtil.ajouteJours(new Date(), -1) cutoff and writes
 * the shortened list back. onResume calls rafraichitModifsMC, which reloads that list, filters a
 * copy by the same cutoff and shows it only while the device is online. Choosing an entry asks for
 * confirmation before passing its id to the entry screen.
 */
package com.telroren.logipol.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.activites.SaisieMCActivity;
import com.telroren.logipol.android.adapters.ModifMcAdapter;
import com.telroren.logipol.android.objets.MainCourante;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainCouranteFragment extends Fragment {

    private static final String TAG = "V5_MC";

    private Activity activity;
    private RelativeLayout layout;

    private Button btnSaisieMc;
    private LinearLayout layoutMcModifs;
    private TextView tvErreurMcModifs;
    /**
     * Package-private rather than private, and read inside the item listener to fetch the clicked
     * entry.
     */
    ListView lvModifsMC;

    public static MainCouranteFragment newInstance() {
        return new MainCouranteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mains_courantes, container, false);

        layout = (RelativeLayout) rootView.findViewById(R.id.fragment_article_rootview);

        btnSaisieMc = layout.findViewById(R.id.btn_saisie_mc);
        layoutMcModifs = layout.findViewById(R.id.layout_mc_modifs);
        tvErreurMcModifs = layout.findViewById(R.id.tv_erreur_modifs_mc);
        lvModifsMC = layout.findViewById(R.id.lv_mc_modifs);

        activity = getActivity();

        // Initialisation de la liste des MC modifiées si besoin
        JSONObject jsonMcSaisies = OperationsListes.getListe("saisiesMCV5");
        // The stored object is used without a null check; a missing or non-array "liste" gives
        // null, which counts as size 0 below.
        JSONArray listeMcSaisies = jsonMcSaisies.optJSONArray("liste");

        int tailleListe = 0;
        if(listeMcSaisies != null) {
            tailleListe = listeMcSaisies.length();
        }

        // With no stored entries, ListesV5.listeIdMcSaisies keeps whatever it already held, and
        // nothing is written back.
        if(tailleListe > 0) {
            ListesV5.listeIdMcSaisies = OperationsListes.getListeIdMcSaisies(listeMcSaisies);

            // On retire les MC antérieures à la veille J-1
            Iterator<MainCourante> it = ListesV5.listeIdMcSaisies.iterator();
            // Iterator.remove is needed here because removing from the list during a for-each loop
            // would throw ConcurrentModificationException.
            while(it.hasNext()) {
                MainCourante mcCourante = it.next();
                // The cutoff is recomputed from the current time for each entry, so the result
                // depends on when the fragment is created.
                if(mcCourante.getDateSaisie().before(DateUtil.ajouteJours(new Date(), -1))) {
                    it.remove();
                }
            }

            // Sauvegarde de la liste des MC dans la liste brute
            OperationsListes.saveListeIdMcSaisies(ListesV5.listeIdMcSaisies, "saisiesMCV5");


        }

        // A new entry is started without the "idMc" extra, which distinguishes it from editing a
        // chosen entry.
        btnSaisieMc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intentSaisieMc = new Intent(activity, SaisieMCActivity.class);
                startActivity(intentSaisieMc);

            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing in onResume means a return from SaisieMCActivity shows the stored list as it
        // is now.
        rafraichitModifsMC();
    }

    private void rafraichitModifsMC() {
        // On affiche les Main courantes qui ont été modifiées localement
        JSONObject jsonListeMCsAffichees = OperationsListes.getListe("saisiesMCV5");
        JSONArray listeMcsAffichees = jsonListeMCsAffichees.optJSONArray("liste");
        int tailleListeMCsAffichees = 0;

        if(listeMcsAffichees != null) {
            tailleListeMCsAffichees = listeMcsAffichees.length();
        }

        // An empty stored list leaves the in-memory list untouched, so entries held from earlier
        // can still be displayed.
        if(tailleListeMCsAffichees > 0) {
            ListesV5.listeIdMcSaisies = OperationsListes.getListeIdMcSaisies(listeMcsAffichees);

        }



        // Both conditions are needed to show the list; otherwise the else branch picks which
        // message to display.
        if (Connectivity.isConnected(activity) && V5Toolkit.getTailleListe(ListesV5.listeIdMcSaisies) > 0) {

            tvErreurMcModifs.setVisibility(View.GONE);
            lvModifsMC.setVisibility(View.VISIBLE);


            // Copie de la liste des MC pour ne pas altérer ListesV5.listeIdMcSaisies
            List<MainCourante> listeIdMcSaisiesCopy = new ArrayList<>(ListesV5.listeIdMcSaisies);

            // On retire les MC antérieures à la veille J-1
            for(MainCourante mcCourante : ListesV5.listeIdMcSaisies) {
                // Entries are removed from the copy while iterating the original, which avoids
                // ConcurrentModificationException and leaves the shared list unchanged.
                // remove(Object) matches entries through equals.
                if(mcCourante.getDateSaisie().before(DateUtil.ajouteJours(new Date(), -1))) {
                    listeIdMcSaisiesCopy.remove(mcCourante);
                }
            }

            // The adapter works on the filtered copy, so getItemAtPosition in the listener returns
            // entries from that copy.
            final ModifMcAdapter adapter = new ModifMcAdapter(activity,
                    R.layout.item_mc, listeIdMcSaisiesCopy);
            lvModifsMC.setAdapter(adapter);


            lvModifsMC.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {

                    // On recupere l'element selectionne
                    final MainCourante choixMc = (MainCourante) lvModifsMC.getItemAtPosition(pos);

                    // Connectivity is checked again on each tap. Offline, the list is hidden and
                    // stays hidden until the next onResume shows it again.
                    if (Connectivity.isConnected(activity)) {
                        StringBuilder alertDialogMessage = new StringBuilder();

                        alertDialogMessage.append("Modifier la main courante ");
                        alertDialogMessage.append(choixMc.getIdentifiant());
                        alertDialogMessage.append(" ?");

                        AlertDialog.Builder alertDialog;
                        alertDialog = new AlertDialog.Builder(activity);

                        alertDialog.setTitle(alertDialogMessage.toString())
                                .setIcon(ContextCompat.getDrawable(activity, R.drawable.about))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intentSaisieMc = new Intent(activity, SaisieMCActivity.class);
                                        // The dialog title uses getIdentifiant, but the entry
                                        // screen receives getId.
                                        intentSaisieMc.putExtra("idMc", choixMc.getId());
                                        startActivity(intentSaisieMc);
                                    }
                                })
                                .setNegativeButton("Annuler", new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });

                        // Nothing is shown if the activity is finishing, because a dialog cannot
                        // be attached to a closing window.
                        if(!activity.isFinishing()) {
                            alertDialog.create().show();
                        }

                    } else {
                        tvErreurMcModifs.setVisibility(View.VISIBLE);
                        tvErreurMcModifs.setText("Réseau indisponible");
                        tvErreurMcModifs.setTextColor(ContextCompat.getColor(activity, R.color.rouge));
                        lvModifsMC.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            // Being offline takes precedence; the empty-list message is only shown when the device
            // is online.
            if (!Connectivity.isConnected(activity)) {
                tvErreurMcModifs.setVisibility(View.VISIBLE);
                tvErreurMcModifs.setText("Réseau indisponible");
                tvErreurMcModifs.setTextColor(ContextCompat.getColor(activity, R.color.rouge));
                lvModifsMC.setVisibility(View.GONE);
            } else if (V5Toolkit.getTailleListe(ListesV5.listeIdMcSaisies) == 0) {
                tvErreurMcModifs.setVisibility(View.VISIBLE);
                tvErreurMcModifs.setText("Aucune main courante modifiable trouvée");
                // The default text colour marks this as an ordinary empty state rather than the
                // red network error.
                tvErreurMcModifs.setTextColor(ContextCompat.getColor(activity, R.color.defaut_android_text));
                lvModifsMC.setVisibility(View.GONE);
            }
        }
    }



}
