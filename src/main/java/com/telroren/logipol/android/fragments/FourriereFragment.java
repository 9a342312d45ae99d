/*
 * Displays FicheFourriere records from the static lists of ListesV5 in a RecyclerView. Tapping the
 * list card switches between ListesV5.listeFichesFourriere and
 * ListesV5.listeFichesFourriereEnleves; the spinner sorts by date or by distance from the GPS
 * position, and the SearchView filters. When a reference or record list is empty, or on
 * swipe-to-refresh, the lists are fetched through Constants.WS_LOGIPOL, reusing the type and
 * colour lists cached with a ts equal to Constants.tsDuJour. CallbackInterne drives the downloads
 * as a chain: each step stores its result, registers itself with the next step number and starts
 * the next request, in the order types, colours, fourrières, removed records, records.
 * currentListe aliases one of the shared lists, so it must be reassigned whenever a ListesV5 field
 * is replaced.
 */
package com.telroren.logipol.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.activites.SaisieFicheFourriereActivity;
import com.telroren.logipol.android.adapters.FicheFourriereAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.Module;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SearchView.OnQueryTextListener itself so that trieListe can register this fragment on
 * svVehicules; the typed text is then forwarded to the filter of the current adapter.
 */
public class FourriereFragment extends Fragment implements SearchView.OnQueryTextListener {
    private static final String TAG = "V5_FOURRIERE";

    private RelativeLayout layout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout lCv1;
    private CardView cv1;
    private CardView cv2;
    private ImageView ivLockCv1;
    private ImageView ivAfficheEnleves;
    private ImageView iconCv1;
    private TextView titreCv1;
    private ImageView ivSpinner;

    private ProgressDialog progressDialog;
    private Activity activity;

    /**
     * True while listeFichesFourriereEnleves is shown. initCV2 flips it, onResume uses it to pick
     * currentListe again, and a successful STEP_GET_FICHES sets it back to false.
     */
    private boolean bAfficheEnleves = false;

    /**
     * Spinner choices. The ids are the case labels matched in the switch of trieListe, so renaming
     * one means changing both places; index 0, newest first, is the selection forced at the end of
     * onCreateView.
     */
    private Item[] filterList = {new Item("_PLUS_RECENT_", "Du + récent au - récent"),
            new Item("_MOINS_RECENT_", "Du - récent au + récent"),
            new Item("_COORDONNEES_", "Du + proche au + éloigné")};

    private Spinner spinner;
    private Item selected;

    RecyclerView rv;
    FicheFourriereAdapter adapter;

    private ImageView imgPasFP;
    private TextView txtPasFP;
    private SearchView svVehicules;
    private TextView tvTitreVehicules;

    /**
     * Index of the first completely visible row, saved in onPause and scrolled back to in
     * onResume, then reset to 0.
     */
    private int positionRV;

    /**
     * Points at a shared ListesV5 list rather than a copy, so each sort reorders the shared list
     * in place. If the static field is later assigned a new list object, this field still points
     * at the old one, which is why every path that reloads data reassigns it.
     */
    private List<FicheFourriere> currentListe = ListesV5.listeFichesFourriere;

    public static FourriereFragment newInstance() {
        return new FourriereFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fourriere, container, false);

        // get views
        layout = view.findViewById(R.id.fragment_fourriere_rootview);
        refreshLayout = view.findViewById(R.id.refresh_layout);

        lCv1 = layout.findViewById(R.id.cardview_fourriere_1);
        cv1 = lCv1.findViewById(R.id.cv);

        iconCv1 = lCv1.findViewById(R.id.photo_fp);
        titreCv1 = lCv1.findViewById(R.id.nom_fp);
        ivLockCv1 = lCv1.findViewById(R.id.photo_lock_fp);

        cv2 = layout.findViewById(R.id.cv_liste);
        ivAfficheEnleves = cv2.findViewById(R.id.tv_affiche_enleves);

        tvTitreVehicules = view.findViewById(R.id.tv_titre_vehicules);
        imgPasFP = layout.findViewById(R.id.img_pas_fp);
        txtPasFP = layout.findViewById(R.id.txt_pas_fp);
        svVehicules = view.findViewById(R.id.sv_vehicules);
        ivSpinner = view.findViewById(R.id.iv_spinner);

        rv = view.findViewById(R.id.rv);
        spinner = view.findViewById(R.id.sp_filtre_fp);

        // Kept in a field because the listeners and CallbackInterne use it after onCreateView has
        // returned.
        activity = getActivity();

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        rv.setLayoutManager(llm);

        // A swipe restarts the chain from the cache checks even when every list is already filled.
        // Offline, nothing is requested: any dialog is closed, a snackbar is shown and the spinner
        // is stopped directly, because no callback will arrive to stop it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Connectivity.isConnected(activity)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(activity, "Chargement des listes");
                    WSCallback cb = new CallbackInterne();
                    // Cache test: the stored types are reused only if their ts equals
                    // Constants.tsDuJour and their liste array has at least one entry; a missing
                    // liste counts as size 0. Example: ts equal but liste empty gives taille 0, so
                    // the types are downloaded again.
                    JSONObject listeTypesVehicules = OperationsListes.getListe("typesVehiculesV5");
                    int taille = 0;
                    JSONArray array = listeTypesVehicules.optJSONArray("liste");
                    if (array != null) {
                        taille = array.length();
                    }
                    // The first test picks the entry step of the chain: types not cached gives
                    // step 1, types cached but colours not gives step 2, and both cached gives
                    // step 3.
                    if (listeTypesVehicules.optLong("ts") == Constants.tsDuJour && taille > 0) {
                        List<Item> listeTypesVehicule = OperationsListes.getListe(listeTypesVehicules, "libelle", "typesVehicule");
                        ListesV5.listeTypesVehicule = listeTypesVehicule;

                        JSONObject listeCouleurVehicule = OperationsListes.getListe("couleursVehiculesV5");
                        taille = 0;
                        array = listeCouleurVehicule.optJSONArray("liste");
                        if (array != null) {
                            taille = array.length();
                        }
                        if (listeCouleurVehicule.optLong("ts") == Constants.tsDuJour && taille > 0) {
                            List<Item> listeCouleursVehicule = OperationsListes.getListe(listeCouleurVehicule, "libelle", "couleursVehicule");
                            ListesV5.listeCouleursVehicule = listeCouleursVehicule;

                            // Both reference lists came from the cache, so the chain starts at
                            // step 3 (fourrières). The step number passed to setCallback is the
                            // one CallbackInterne receives back with the answer.
                            Constants.WS_LOGIPOL.setCallback(cb, 3);
                            Constants.WS_LOGIPOL.getFourrieres();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("Téléhargement de la liste des fourrières");
                            } else {
                                progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement de la liste des fourrières");
                            }
                        } else {
                            // Types were cached but colours were not, so the chain starts at step
                            // 2.
                            Constants.WS_LOGIPOL.setCallback(cb, 2);
                            Constants.WS_LOGIPOL.getCouleursVehicule();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("Téléhargement des couleurs de véhicule");
                            } else {
                                progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement des couleurs de véhicule");
                            }
                        }
                    } else {
                        // The types cache is stale or empty, so the chain starts at step 1, which
                        // runs its own colour cache test once the types have arrived.
                        Constants.WS_LOGIPOL.setCallback(cb, 1);
                        Constants.WS_LOGIPOL.getTypesVehicule();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Téléchargement des types de véhicule");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des types de véhicule");
                        }
                        // Constants.savePreferences runs only on this branch, right after the
                        // types request has been started.
                        Constants.savePreferences();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    V5Toolkit.afficheTopSnackbar(activity, "Aucune connexion internet", -1, R.color.rouge);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // initialize cardviews
        List<Module> modules = initializeData();
        // initializeData builds exactly one module, so index 0 always exists; its icon, title and
        // isActif drive the new-record card.
        Module module = modules.get(0);
        iconCv1.setImageDrawable(ContextCompat.getDrawable(activity, module.getPhotoId()));
        titreCv1.setText(module.getNom().getLibelle());
        // An inactive module hides the whole card; an active one only hides the lock icon.
        if (module.isActif()) {
            ivLockCv1.setVisibility(View.GONE);
        } else {
            lCv1.setVisibility(View.GONE);
        }
        // Runs after the isActif test and overrides it. At Autorisations.LECTURE or below, the
        // card is shown again with a lock icon and disabled, so taps do not reach the click
        // listener that opens the entry screen.
        if (BlockData.autorisations.getAutorisationFourriere() <= Autorisations.LECTURE) {
            lCv1.setVisibility(View.VISIBLE);
            ivLockCv1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.lock));
            ivLockCv1.setVisibility(View.VISIBLE);
            cv1.setEnabled(false);
        }
        // Opens SaisieFicheFourriereActivity with no extras; any new record only appears here
        // after the lists are reloaded.
        cv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SaisieFicheFourriereActivity.class);
                startActivity(intent);
            }
        });

        // First display: if any of the five shared lists is empty, the same chain as on refresh is
        // started, but only when connected. Offline nothing is requested and the views are left
        // untouched.
        if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                V5Toolkit.getTailleListe(ListesV5.listeFourrieres) == 0 ||
                V5Toolkit.getTailleListe(ListesV5.listeFichesFourriere) == 0 ||
                V5Toolkit.getTailleListe(ListesV5.listeFichesFourriereEnleves) == 0) {
            if (Connectivity.isConnected(activity)) {
                progressDialog = V5Toolkit.afficheProgressDialog(activity, "Chargement des listes");
                WSCallback cb = new CallbackInterne();
                JSONObject listeTypesVehicules = OperationsListes.getListe("typesVehiculesV5");
                int taille = 0;
                JSONArray array = listeTypesVehicules.optJSONArray("liste");
                if (array != null) {
                    taille = array.length();
                }
                if (listeTypesVehicules.optLong("ts") == Constants.tsDuJour && taille > 0) {
                    List<Item> listeTypesVehicule = OperationsListes.getListe(listeTypesVehicules, "libelle", "typesVehicule");
                    ListesV5.listeTypesVehicule = listeTypesVehicule;

                    JSONObject listeCouleurVehicule = OperationsListes.getListe("couleursVehiculesV5");
                    taille = 0;
                    array = listeCouleurVehicule.optJSONArray("liste");
                    if (array != null) {
                        taille = array.length();
                    }
                    if (listeCouleurVehicule.optLong("ts") == Constants.tsDuJour && taille > 0) {
                        List<Item> listeCouleursVehicule = OperationsListes.getListe(listeCouleurVehicule, "libelle", "couleursVehicule");
                        ListesV5.listeCouleursVehicule = listeCouleursVehicule;

                        Constants.WS_LOGIPOL.setCallback(cb, 3);
                        Constants.WS_LOGIPOL.getFourrieres();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Téléhargement de la liste des fourrières");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement de la liste des fourrières");
                        }
                    } else {
                        Constants.WS_LOGIPOL.setCallback(cb, 2);
                        Constants.WS_LOGIPOL.getCouleursVehicule();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Téléhargement des couleurs de véhicule");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement des couleurs de véhicule");
                        }
                    }
                } else {
                    Constants.WS_LOGIPOL.setCallback(cb, 1);
                    Constants.WS_LOGIPOL.getTypesVehicule();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Téléchargement des types de véhicule");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des types de véhicule");
                    }
                    Constants.savePreferences();
                }
            }
        } else {
            // All five lists are filled. This second test uses currentListe, which can point at
            // the removed list when bAfficheEnleves is still true, and only a non-empty
            // currentListe is shown.
            if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                    V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                    V5Toolkit.getTailleListe(ListesV5.listeFourrieres) == 0 ||
                    V5Toolkit.getTailleListe(currentListe) == 0) {
                // Do nothing
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                imgPasFP.setVisibility(View.GONE);
                txtPasFP.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                // The spinner has no adapter yet, so getSelectedItem is null and trieListe returns
                // without sorting. The adapter built next shows the list in its stored order until
                // the trieListe call at the end of onCreateView sorts it.
                trieListe();
                adapter = new FicheFourriereAdapter(activity, currentListe);
                rv.setAdapter(adapter);
                tvTitreVehicules.setText(currentListe.size() + " véhicules");
            }
        }

        // Installs the click handler on the list card that switches between the two lists.
        initCV2();

        ArrayAdapter adapterS = new ArrayAdapter<Item>(activity, R.layout.spinner_item, filterList);
        adapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterS);
        // Each change of selection re-sorts currentListe and rebuilds the adapter through
        // trieListe; onNothingSelected leaves the current order as it is.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                trieListe();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Forces the newest-first entry and sorts straight away, now that the spinner has an
        // adapter and getSelectedItem returns an Item.
        spinner.setSelection(0);
        trieListe();

        return view;
    }

    /**
     * The toggle changes bAfficheEnleves and currentListe even when the newly chosen list is
     * empty. In that case only a snackbar is shown, and the previous adapter and count stay on
     * screen.
     */
    private void initCV2() {
        cv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back from the removed list to the watched list, which the snackbar calls
                // 'véhicules surveillés'.
                if (bAfficheEnleves) {
                    bAfficheEnleves = false;
                    currentListe = ListesV5.listeFichesFourriere;
                    // A list is displayed only when both reference lists and the chosen list are
                    // non-empty, the same test used in onResume and after STEP_GET_FICHES.
                    if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                            V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                            V5Toolkit.getTailleListe(currentListe) == 0) {
                        V5Toolkit.afficheTopSnackbar(activity, "La liste de véhicules surveillés est vide", -1, R.color.rouge);
                    } else {
                        imgPasFP.setVisibility(View.GONE);
                        txtPasFP.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.VISIBLE);
                        trieListe();
                        adapter = new FicheFourriereAdapter(activity, currentListe);
                        rv.setAdapter(adapter);
                        tvTitreVehicules.setText(currentListe.size() + " véhicules");
                        // The card icon shows which list is displayed: car_red_spy for
                        // listeFichesFourriere and ic_fourriere for the removed list.
                        ivAfficheEnleves.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.car_red_spy));
                    }
                } else {
                    bAfficheEnleves = true;
                    // Switching to the removed records, which hold the data from
                    // STEP_GET_FICHES_ENLEVES.
                    currentListe = ListesV5.listeFichesFourriereEnleves;
                    if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                            V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                            V5Toolkit.getTailleListe(currentListe) == 0) {
                        V5Toolkit.afficheTopSnackbar(activity, "La liste de véhicules enlevés est vide", -1, R.color.rouge);
                    } else {
                        imgPasFP.setVisibility(View.GONE);
                        txtPasFP.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.VISIBLE);
                        trieListe();
                        adapter = new FicheFourriereAdapter(activity, currentListe);
                        rv.setAdapter(adapter);
                        tvTitreVehicules.setText(currentListe.size() + " véhicules");
                        ivAfficheEnleves.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_fourriere));
                    }
                }
            }
        });
    }

    private void trieListe() {

        // On an empty list nothing is sorted, no adapter is built, and the spinner icon and search
        // listeners below are not registered either.
        if (V5Toolkit.getTailleListe(currentListe) == 0) return;

        // Tri de la liste des fiches fourrière selon le filtre choisi
        selected = (Item) (spinner != null ? spinner.getSelectedItem() : null);
        // selected stays null until the spinner has an adapter, so calls made earlier in
        // onCreateView end here.
        if (selected == null) return;

        // Tapping the icon beside the spinner opens the spinner's dropdown. Both listeners are set
        // again on every call, and each call replaces the previous listener.
        ivSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });

        // Because the search box is wired here, filtering only starts once a non-empty list has
        // been sorted at least once, and onQueryTextChange relies on adapter having been set.
        svVehicules.setOnQueryTextListener(this);

        // Each case sorts currentListe in place and builds a new adapter so the RecyclerView shows
        // the new order. It then updates the count title and the spinner icon.
        switch (selected.getId()) {
            // Newest first. trieListeDateAsc passes the two dates to DateUtil.compareTo in the
            // reverse order of trieListeDateDesc.
            case "_PLUS_RECENT_":
                trieListeDateAsc();
                adapter = new FicheFourriereAdapter(activity, currentListe);
                rv.setAdapter(adapter);
                tvTitreVehicules.setText(currentListe.size() + " véhicules");
                ivSpinner.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_calendar_desc));
                ivSpinner.setAlpha(0.8f);
                break;
            case "_MOINS_RECENT_":
                trieListeDateDesc();
                adapter = new FicheFourriereAdapter(activity, currentListe);
                rv.setAdapter(adapter);
                tvTitreVehicules.setText(currentListe.size() + " véhicules");
                ivSpinner.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_calendar_asc));
                break;

            // The distance sort needs a position. When Constants.gps reports it unavailable, or
            // callGPS returns an object with a 'disponible' key, a snackbar is shown and the
            // current order and adapter are kept.
            case "_COORDONNEES_":
                JSONObject jLocation = AppelGps.callGPS();
                if (!Constants.gps.estDisponible() || jLocation.has("disponible")) {
                    V5Toolkit.afficheTopSnackbar(activity, "GPS indisponible", -1, R.color.rouge);
                    return;
                }
                trieListeDistance(jLocation);
                adapter = new FicheFourriereAdapter(activity, currentListe);
                rv.setAdapter(adapter);
                tvTitreVehicules.setText(currentListe.size() + " véhicules");
                ivSpinner.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_gps));
                break;
        }
    }

    /**
     * Compares with DateUtil.compareTo(t1, ficheFourriere), the reverse argument order of
     * trieListeDateDesc; used for '_PLUS_RECENT_'. Collections.sort is stable, so records with
     * equal dates keep their relative order.
     */
    private void trieListeDateAsc() {
        Collections.sort(currentListe, new Comparator<FicheFourriere>() {
            @Override
            public int compare(FicheFourriere ficheFourriere, FicheFourriere t1) {
                return DateUtil.compareTo(t1.getDate(), ficheFourriere.getDate());
            }
        });
    }

    /**
     * Same comparison with the arguments in their natural order; used for '_MOINS_RECENT_'.
     */
    private void trieListeDateDesc() {
        Collections.sort(currentListe, new Comparator<FicheFourriere>() {
            @Override
            public int compare(FicheFourriere ficheFourriere, FicheFourriere t1) {
                return DateUtil.compareTo(ficheFourriere.getDate(), t1.getDate());
            }
        });
    }

    /**
     * Orders the records by V5Toolkit.distance from the device position held in jLocation, nearest
     * first.
     */
    private void trieListeDistance(final JSONObject jLocation) {
        Collections.sort(currentListe, new Comparator<FicheFourriere>() {
            @Override
            public int compare(FicheFourriere ficheFourriere, FicheFourriere t1) {
                // The position is read again on every comparison. optDouble yields NaN when a key
                // is missing.
                double dLatitude = jLocation.optDouble("latitude");
                double dLongitude = jLocation.optDouble("longitude");
                // A record without localisation gets 99999 as its distance, so it sorts after
                // every record with a smaller computed distance. Two such records compare equal
                // and keep their order.
                Double d1 = (double) 99999;
                if (ficheFourriere.getLocalisation() != null) {
                    d1 = V5Toolkit.distance(dLatitude, dLongitude, ficheFourriere.getLocalisation().getdLatitude(), ficheFourriere.getLocalisation().getdLongitude());
                }
                Double d2 = (double) 99999;
                if (t1.getLocalisation() != null) {
                    d2 = V5Toolkit.distance(dLatitude, dLongitude, t1.getLocalisation().getdLatitude(), t1.getLocalisation().getdLongitude());
                }
                // Double.compareTo gives ascending order, so the smallest distance comes first.
                return d1.compareTo(d2);
            }
        });
    }

    /**
     * Saves the first completely visible row so that onResume can scroll back to it after
     * rebuilding the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rv != null && rv.getLayoutManager() != null)
            positionRV = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /**
     * When connected and Constants.rafraichirVehicules is set, only the last two steps of the
     * chain are rerun: removed records, then records; STEP_GET_FICHES clears the flag. The lists
     * shown just below still hold the older data until those answers arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Connectivity.isConnected(activity) && Constants.rafraichirVehicules) {
            CallbackInterne cb = new CallbackInterne();
            Constants.WS_LOGIPOL.setCallback(cb, 5);
            Constants.WS_LOGIPOL.getFichesFourriereEnlevees();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage("Téléchargement des fiches fourrière enlevées");
            } else {
                progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des fiches fourrière enlevées");
            }
        }
        // currentListe is reselected from the static fields because the ListesV5 lists may have
        // been replaced by new objects while the fragment was paused.
        if (bAfficheEnleves)
            currentListe = ListesV5.listeFichesFourriereEnleves;
        else
            currentListe = ListesV5.listeFichesFourriere;

        // The list is displayed only when both reference lists and currentListe are non-empty;
        // otherwise the views stay as they were.
        if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                V5Toolkit.getTailleListe(currentListe) == 0) {
            // Do nothing
        } else {
            imgPasFP.setVisibility(View.GONE);
            txtPasFP.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            rv.setVisibility(View.VISIBLE);
            trieListe();
            adapter = new FicheFourriereAdapter(activity, currentListe);
            rv.setAdapter(adapter);
            tvTitreVehicules.setText(currentListe.size() + " véhicules");
        }

        // The saved scroll is restored only if the rebuilt adapter has more items than positionRV.
        // Example: with 12 items and positionRV 15, no scroll happens and the value is kept.
        if (rv != null && rv.getLayoutManager() != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > positionRV) {
            rv.getLayoutManager().scrollToPosition(positionRV);
            positionRV = 0;
        }
    }

    // Structure de données CardViews
    private static List<Module> initializeData() {
        // A single module for the new-record card, created with isActif true, which hides the lock
        // unless the authorisation check applies.
        List<Module> items = new ArrayList<Module>();
        // Nouvelle fiche de fourrière
        items.add(new Module(new Item("NOUVELLE_FICHE", "Nouvelle fiche fourrière"),
                "Accéder à la saisie d'une nouvelle fiche fourrière",
                R.drawable.car_compact_red_big,
                true,
                null));

        return items;
    }

    /**
     * Closes the dialog and the keyboard, then sends the navigation drawer back to its home entry;
     * every failed step ends here. The toolbar id comes from com.telroren.logipol.android.R, not
     * from the imported R.
     */
    private void afficheAccueil() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        V5Toolkit.hideKeyboard(activity);
        Toolbar toolbar = activity.findViewById(com.telroren.logipol.android.R.id.toolbar);
        if (toolbar != null) toolbar.setTitle("Logipol V5 - Mobile");
        // Runs the home entry of the shared navigation drawer as if it had been chosen and marks
        // it checked, which leaves this screen.
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_accueil, 0);
        BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_accueil);
    }

    /**
     * Returns false so that SearchView keeps its default submit handling; filtering already
     * happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Every text change is passed to the filter of the adapter currently attached; returning
        // true marks the change as handled.
        adapter.getFilter().filter(s);
        return true;
    }

    /**
     * Receives each web service answer of the download chain. On success, each step registers this
     * same object with the next step number before starting the next request, so the step received
     * tells which answer has arrived.
     */
    private class CallbackInterne implements WSCallback {
        /**
         * These values match the literals 1, 2, 3 and 5 passed to setCallback in onCreateView and
         * onResume. The chain runs in the order 1, 2, 3, 5, 4.
         */
        private final int STEP_GET_TYPES_VEHICULE = 1;
        private final int STEP_GET_COULEURS = 2;
        private final int STEP_GET_FOURRIERES = 3;
        private final int STEP_GET_FICHES = 4;
        private final int STEP_GET_FICHES_ENLEVES = 5;

        @Override
        public void onResultWS(int step, JSONObject json) {
            // toString(3) pretty-prints with an indent of 3 and can throw JSONException, which is
            // caught so that logging does not stop the handling.
            try {
                Log.d(TAG, "onResultWS: " + step + " / " + json.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray array;
            // The step blocks are separate ifs, but every block compares against the same fixed
            // step, so at most one of them runs per answer.
            if (step == STEP_GET_TYPES_VEHICULE) {
                // An answer counts as a success when both the 'errors' and 'error' keys are
                // absent, whatever else it contains.
                if (!json.has("errors") && !json.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Enregistrement des types de véhicule");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement des types de véhicule");
                    }
                    array = json.optJSONArray("typesVehicule");
                    int i;
                    JSONObject r;
                    Item item;
                    // An absent or empty typesVehicule array leaves the previous ListesV5 list and
                    // the cache untouched, but the chain still moves on.
                    if (array != null && array.length() > 0) {
                        ListesV5.listeTypesVehicule = new ArrayList<>();
                        for (i = 0; i < array.length(); i++) {
                            r = array.optJSONObject(i);
                            item = new Item(r.optString("id"), r.optString("libelle"));
                            ListesV5.listeTypesVehicule.add(item);
                        }
                        // Caches the raw array under typesVehiculesV5 with Constants.tsDuJour, the
                        // value that the cache test in onCreateView compares against.
                        OperationsListes.saveListe(array, Constants.tsDuJour, "typesVehiculesV5");
                    }
                    // Same colour cache test as in onCreateView: a valid cache skips step 2 and
                    // goes straight to the fourrières.
                    JSONObject listeCouleurVehicule = OperationsListes.getListe("couleursVehiculesV5");
                    int taille = 0;
                    array = listeCouleurVehicule.optJSONArray("liste");
                    if (array != null) {
                        taille = array.length();
                    }
                    if (listeCouleurVehicule.optLong("ts") == Constants.tsDuJour && taille > 0) {
                        List<Item> listeCouleursVehicule = OperationsListes.getListe(listeCouleurVehicule, "libelle", "couleursVehicule");
                        ListesV5.listeCouleursVehicule = listeCouleursVehicule;

                        Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FOURRIERES);
                        Constants.WS_LOGIPOL.getFourrieres();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Téléhargement de la liste des fourrières");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement de la liste des fourrières");
                        }
                    } else {
                        Constants.WS_LOGIPOL.setCallback(this, STEP_GET_COULEURS);
                        Constants.WS_LOGIPOL.getCouleursVehicule();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Téléhargement des couleurs de véhicule");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement des couleurs de véhicule");
                        }
                    }
                } else if (json.has("errors")) {
                    array = json.optJSONArray("errors");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject r = array.optJSONObject(i);
                        if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            activity.startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // After the scan, the alert is shown and afficheAccueil returns the drawer to
                    // the home entry.
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    afficheAccueil();
                }
                // This tail runs after every outcome of the step. It dismisses any dialog still
                // showing, including one just updated for the next request, and stops the swipe
                // spinner.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            // Step 2, colours: same pattern as step 1 for the 'couleurs' array and the
            // couleursVehiculesV5 cache. On success it always continues with step 3.
            if (step == STEP_GET_COULEURS) {
                if (!json.has("errors") && !json.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Enregistrement des couleurs de véhicule");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement des couleurs de véhicule");
                    }
                    array = json.optJSONArray("couleurs");
                    int i;
                    JSONObject r;
                    Item item;
                    if (array != null && array.length() > 0) {
                        ListesV5.listeCouleursVehicule = new ArrayList<>();
                        for (i = 0; i < array.length(); i++) {
                            r = array.optJSONObject(i);
                            item = new Item(r.optString("id"), r.optString("libelle"));
                            ListesV5.listeCouleursVehicule.add(item);
                        }
                        OperationsListes.saveListe(array, Constants.tsDuJour, "couleursVehiculesV5");
                    }
                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FOURRIERES);
                    Constants.WS_LOGIPOL.getFourrieres();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Téléhargement de la liste des fourrières");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléhargement de la liste des fourrières");
                    }
                } else if (json.has("errors")) {
                    array = json.optJSONArray("errors");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject r = array.optJSONObject(i);
                        if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            activity.startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    afficheAccueil();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            // Step 3, fourrières: stores 'fourrieres' as Items, caches them under fourrieresV5,
            // then requests the removed records (step 5) before the main records.
            if (step == STEP_GET_FOURRIERES) {
                if (!json.has("errors") && !json.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Enregistrement de la liste des fourrières");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement de la liste des fourrières");
                    }
                    array = json.optJSONArray("fourrieres");
                    int i;
                    JSONObject r;
                    Item item;
                    if (array != null && array.length() > 0) {
                        ListesV5.listeFourrieres = new ArrayList<>();
                        for (i = 0; i < array.length(); i++) {
                            r = array.optJSONObject(i);
                            item = new Item(r.optString("id"), r.optString("libelle"));
                            ListesV5.listeFourrieres.add(item);
                        }
                        OperationsListes.saveListe(array, Constants.tsDuJour, "fourrieresV5");
                    }

                    // Goes to step 5 rather than step 4; step 5 is the one that then requests the
                    // main records.
                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FICHES_ENLEVES);
                    Constants.WS_LOGIPOL.getFichesFourriereEnlevees();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Téléchargement des fiches fourrière enlevées");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des fiches fourrière enlevées");
                    }
                } else if (json.has("errors")) {
                    array = json.optJSONArray("errors");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject r = array.optJSONObject(i);
                        if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            activity.startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    afficheAccueil();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            // Step 5, removed records: each entry of 'fichesFourriere' becomes a FicheFourriere in
            // a new listeFichesFourriereEnleves, cached under listeFichesFourriereEnlevesV5. The
            // chain then ends with step 4.
            if (step == STEP_GET_FICHES_ENLEVES) {
                if (!json.has("errors") && !json.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Enregistrement de la liste des fiches fourrières enlevées");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement de la liste des fiches fourrières enlevées");
                    }
                    array = json.optJSONArray("fichesFourriere");
                    int i;
                    JSONObject r;
                    if (array != null && array.length() > 0) {
                        // A new list object replaces the shared field, so a currentListe that
                        // points at the old removed list keeps the old data until onResume or
                        // initCV2 reassigns it.
                        ListesV5.listeFichesFourriereEnleves = new ArrayList<>();
                        for (i = 0; i < array.length(); i++) {
                            r = array.optJSONObject(i);
                            FicheFourriere ficheFourriere = new FicheFourriere(r);
                            ListesV5.listeFichesFourriereEnleves.add(ficheFourriere);
                        }
                        OperationsListes.saveListe(array, Constants.tsDuJour, "listeFichesFourriereEnlevesV5");
                    }
                    // Every successful step 5 moves on to step 4, both from the full chain and
                    // from the shorter one started in onResume.
                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FICHES);
                    Constants.WS_LOGIPOL.getFichesFourriere();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage("Téléchargement des fiches fourrière");
                    } else {
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des fiches fourrière");
                    }
                } else if (json.has("errors")) {
                    array = json.optJSONArray("errors");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject r = array.optJSONObject(i);
                        if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            activity.startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    afficheAccueil();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            // Step 4, records, is the last step. On success it rebuilds listeFichesFourriere,
            // shows it or the empty state, sets the list card listener again and clears
            // Constants.rafraichirVehicules.
            if (step == STEP_GET_FICHES) {
                if (!json.has("errors") && !json.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Unlike the earlier steps, the dialog is closed and a new one is opened
                    // instead of updating the message.
                    progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement des fiches fourrière");
                    array = json.optJSONArray("fichesFourriere");
                    int i;
                    JSONObject r;
                    if (array != null && array.length() > 0) {
                        ListesV5.listeFichesFourriere = new ArrayList<>();
                        for (i = 0; i < array.length(); i++) {
                            r = array.optJSONObject(i);
                            FicheFourriere ficheFourriere = new FicheFourriere(r);
                            ListesV5.listeFichesFourriere.add(ficheFourriere);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        OperationsListes.saveListe(array, Constants.tsDuJour, "listeFichesFourriereV5");
                        // After each successful load the main list is the one shown. The flag is
                        // reset and currentListe is pointed at the newly created list; otherwise
                        // it would still reference the replaced object.
                        bAfficheEnleves = false;
                        currentListe = ListesV5.listeFichesFourriere;
                        // Display needs both reference lists and the new list to be non-empty, as
                        // in onResume.
                        if (V5Toolkit.getTailleListe(ListesV5.listeTypesVehicule) == 0 ||
                                V5Toolkit.getTailleListe(ListesV5.listeCouleursVehicule) == 0 ||
                                V5Toolkit.getTailleListe(currentListe) == 0) {
                            // Do nothing
                        } else {
                            imgPasFP.setVisibility(View.GONE);
                            txtPasFP.setVisibility(View.GONE);
                            spinner.setVisibility(View.VISIBLE);
                            rv.setVisibility(View.VISIBLE);
                            trieListe();
                            adapter = new FicheFourriereAdapter(activity, currentListe);
                            rv.setAdapter(adapter);
                            tvTitreVehicules.setText(currentListe.size() + " véhicules");
                            // The card icon is set to car_red_spy to match the watched list, as in
                            // initCV2.
                            ivAfficheEnleves.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.car_red_spy));
                        }
                    } else {
                        // With an empty or absent array the previous listeFichesFourriere is kept,
                        // but the empty-state image and text replace the list and the spinner.
                        V5Toolkit.afficheTopSnackbar(activity, "La liste de fiches fourrière est vide", 0, R.color.rouge);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        imgPasFP.setVisibility(View.VISIBLE);
                        txtPasFP.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                        spinner.setVisibility(View.GONE);
                        tvTitreVehicules.setText("Véhicules");
                    }
                    // initCV2 sets the same toggle listener again, replacing the one set in
                    // onCreateView.
                    initCV2();
                    // Cleared only here, after a successful step 4, so onResume keeps reloading on
                    // every visit until a refresh completes.
                    Constants.rafraichirVehicules = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (json.has("errors")) {
                    array = json.optJSONArray("errors");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject r = array.optJSONObject(i);
                        if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            activity.startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        if (isAdded()) {
                            startActivity(intent);
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    afficheAccueil();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    afficheAccueil();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    }

}
