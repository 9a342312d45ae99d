/*
 * Shows one patrol sheet received in the launching Intent and lists its dwellings in a
 * RecyclerView, passing the spinner's chosen filter Item to each HabitationAdapter it builds.
 * onCreate checks that the sheet and the shared event type list are present, fills the title and
 * observation line, wires the spinner and sets a first adapter. Each spinner selection rebuilds
 * the adapter and its icon, and the three distance filters first sort the dwelling list by
 * distance from the current GPS position. onPause saves the first fully visible row, and onResume
 * swaps in the matching sheet from ListesV5.listeFichePatrouille, rebuilds the adapter and scrolls
 * back to that row.
 */
package com.telroren.logipol.android.activites;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.HabitationAdapter;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class FichePatrouilleActivity extends BaseActivityV5 {

    private Toolbar toolbar;
    private TextView titreFichePatrouille;
    private TextView txtObservation;
    private RecyclerView rvHabitations;
    private Spinner spinner;
    private ImageView ivSpinner;

    LinearLayoutManager llm;

    private FichePatrouille fichePatrouille;

    /**
     * Ids here are the strings the selection listener compares against; the three ids containing
     * _GEO_ are the ones that trigger the GPS sort, and the first entry is the spinner's starting
     * selection.
     */
    private Item[] filterList = {new Item("_TOUT_", "Toutes"), new Item("_NO_VISIT_", "Non visitées"), new Item("_VISIT_", "Visitées"), new Item("_GEO_NO_VISIT_", "Distance (non visitées)"), new Item("_GEO_VISIT_", "Distance (visitées)"), new Item("_GEO_", "Distance (toutes)")};

    /**
     * Row index saved by onPause and applied once by onResume; 0 means the top of the list.
     */
    private int positionRV = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiche_patrouille);

        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        titreFichePatrouille = findViewById(R.id.txt_titre_fiche_patrouille);
        txtObservation = findViewById(R.id.txt_observation_fiche_patrouille);
        rvHabitations = findViewById(R.id.rv);
        ivSpinner = findViewById(R.id.iv_spinner);
        spinner = findViewById(R.id.sp_filtre_fp);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        llm = new LinearLayoutManager(this);
        rvHabitations.setLayoutManager(llm);

        // A missing extra leaves nothing to show, so the activity closes with a toast and the
        // return skips the rest of setup.
        fichePatrouille = (FichePatrouille) getIntent().getSerializableExtra("fichePatrouille");
        if (fichePatrouille == null) {
            Toast.makeText(this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The sheet is refused unless the shared event type list is loaded, and the user is asked
        // to refresh it first.
        if (ListesV5.listeTypesEvenement == null || ListesV5.listeTypesEvenement.size() <= 0) {
            Toast.makeText(this, "La liste de types d'évènement est vide, veuillez rafraichir la liste et réessayer", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ArrayAdapter<Item> itemArrayAdapterType = new ArrayAdapter<>(this, R.layout.spinner_item, filterList);
        itemArrayAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(itemArrayAdapterType);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The filter is read back from the spinner rather than from the position argument,
                // so a null spinner leaves it null and falls through to the unfiltered branch
                // below.
                Item itemFilter = null;
                if (spinner != null) {
                    itemFilter = (Item) spinner.getSelectedItem();
                }

                if (itemFilter != null && (itemFilter.getId().equals("_GEO_") || itemFilter.getId().equals("_GEO_NO_VISIT_") || itemFilter.getId().equals("_GEO_VISIT_"))) {
                    // A position is used only when Constants.gps reports availability and the
                    // returned object has no "disponible" key; otherwise a red snackbar is shown
                    // and the current adapter and icon stay as they were.
                    JSONObject pos = AppelGps.callGPS();
                    if (Constants.gps.estDisponible() && !pos.has("disponible")) {
                        List<Habitation> listeHabitations = fichePatrouille.getListeHabitations();
                        // Sorts the list returned by getListeHabitations in place, nearest first,
                        // before the adapter is built on it.
                        trieListeDistance(pos, listeHabitations);

                        HabitationAdapter hAdapter = new HabitationAdapter(FichePatrouilleActivity.this, listeHabitations, itemFilter);
                        rvHabitations.setAdapter(hAdapter);
                        if (itemFilter.getId().equals("_GEO_")) {
                            ivSpinner.setImageDrawable(ContextCompat.getDrawable(FichePatrouilleActivity.this, R.drawable.ic_gps));
                        } else if (itemFilter.getId().equals("_GEO_NO_VISIT_")) {
                            ivSpinner.setImageDrawable(ContextCompat.getDrawable(FichePatrouilleActivity.this, R.drawable.ic_gps_invisible));
                        } else if (itemFilter.getId().equals("_GEO_VISIT_")) {
                            ivSpinner.setImageDrawable(ContextCompat.getDrawable(FichePatrouilleActivity.this, R.drawable.ic_gps_visible));
                        }
                    } else {
                        V5Toolkit.afficheTopSnackbar(FichePatrouilleActivity.this, "GPS indisponible", Snackbar.LENGTH_SHORT, R.color.rouge);
                    }
                } else {
                    // A null filter is treated like "_TOUT_" and clears the icon.
                    if (itemFilter == null || itemFilter.getId().equals("_TOUT_")) {
                        ivSpinner.setImageDrawable(null);
                    } else if (itemFilter.getId().equals("_NO_VISIT_")) {
                        ivSpinner.setImageDrawable(ContextCompat.getDrawable(FichePatrouilleActivity.this, R.drawable.ic_invisible));
                    } else if (itemFilter.getId().equals("_VISIT_")) {
                        ivSpinner.setImageDrawable(ContextCompat.getDrawable(FichePatrouilleActivity.this, R.drawable.ic_visible));
                    }

                    HabitationAdapter hAdapter = new HabitationAdapter(FichePatrouilleActivity.this, fichePatrouille.getListeHabitations(), itemFilter);
                    rvHabitations.setAdapter(hAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Appends the sheet name to the layout's title text, so a title "Fiche" with name "Secteur
        // 3" becomes "Fiche (Secteur 3)".
        String txtAfficheFP = titreFichePatrouille.getText() + " (" + fichePatrouille.getNom() + ")";
        titreFichePatrouille.setText(txtAfficheFP);

        // The observation view is made visible only for a non-blank description; otherwise its
        // layout visibility is kept.
        if (fichePatrouille.getDescription() != null && !fichePatrouille.getDescription().trim().equals("")) {
            txtObservation.setVisibility(View.VISIBLE);
            // The prefix is exactly 15 characters long, which matches the 0 to 15 range passed
            // below.
            String txtAfficheObservation = "Observations : " + fichePatrouille.getDescription();
            // Only the "Observations : " label is put in bold
            txtObservation.setText(V5Toolkit.transformeEnGras(txtAfficheObservation, 0, 15));
        }

        // The starting adapter uses whatever the spinner holds now, normally the first filter
        // entry.
        Item itemFilter = null;
        if (spinner != null) {
            itemFilter = (Item) spinner.getSelectedItem();
        }

        HabitationAdapter hAdapter = new HabitationAdapter(FichePatrouilleActivity.this, fichePatrouille.getListeHabitations(), itemFilter);
        rvHabitations.setAdapter(hAdapter);
    }

    /**
     * The comparator reads the user coordinates and computes both distances again on every
     * comparison, and a dwelling without geolocation gets 99999 so it sorts after closer ones.
     */
    private void trieListeDistance(JSONObject pos, List<Habitation> listeHabitations) {
        Collections.sort(listeHabitations, new Comparator<Habitation>() {
            @Override
            public int compare(Habitation o1, Habitation o2) {

                double latUser = pos.optDouble("latitude");
                double lonUser = pos.optDouble("longitude");
                double distance1 = 99999, distance2 = 99999;
                if (o1.getGeolocalisation() != null) {
                    distance1 = V5Toolkit.distance(latUser, lonUser, o1.getGeolocalisation().getdLatitude(), o1.getGeolocalisation().getdLongitude());
                }

                if (o2.getGeolocalisation() != null) {
                    distance2 = V5Toolkit.distance(latUser, lonUser, o2.getGeolocalisation().getdLatitude(), o2.getGeolocalisation().getdLongitude());
                }

                // Ascending order: distances 120 and 45 give a positive result, so the 45 one
                // comes first; Collections.sort is stable, so equal distances keep their previous
                // order.
                return Double.valueOf(distance1).compareTo(distance2);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rvHabitations != null && rvHabitations.getLayoutManager() != null) {
            // The index is kept so onResume can scroll back to the same row after the adapter is
            // replaced.
            positionRV = ((LinearLayoutManager) rvHabitations.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * Also runs right after onCreate, so at startup the adapter set there is replaced here with
     * positionRV still 0.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Picks up the shared list's instance of this sheet by id so changes made on other screens
        // appear; if no id matches, the current sheet is kept.
        for (FichePatrouille fp : ListesV5.listeFichePatrouille) {
            if (fp.getId().equals(fichePatrouille.getId())) {
                fichePatrouille = fp;
                break;
            }
        }

        Item itemFilter = null;
        if (spinner != null) {
            itemFilter = (Item) spinner.getSelectedItem();
        }

        // The adapter is rebuilt with the current filter but the list is not sorted by distance
        // again here.
        HabitationAdapter hAdapter = new HabitationAdapter(FichePatrouilleActivity.this, fichePatrouille.getListeHabitations(), itemFilter);
        rvHabitations.setAdapter(hAdapter);

        if (rvHabitations != null && rvHabitations.getLayoutManager() != null) {
            // Reset after use so the saved row is applied only once per pause.
            rvHabitations.getLayoutManager().scrollToPosition(positionRV);
            positionRV = 0;
        }
    }
}
