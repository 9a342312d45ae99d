/*
 * Displays the patrol sheets in a RecyclerView and loads them from the web service when the shared
 * lists in ListesV5 are missing or on a swipe-to-refresh. Loading is a two-step chain driven by
 * PatrouillesCallbackInterne. The fragment registers the callback with step 2 and asks for event
 * types. On a non-empty, error-free answer the callback stores them, re-registers itself with step
 * 1 and asks for patrols. It turns the patrols into FichePatrouille objects, each with its
 * Habitation list, in ListesV5.listeFichePatrouille. No list is passed to FichePatrouilleAdapter;
 * the display is refreshed by building a new adapter after ListesV5 changes. An answer with code
 * 403 or error "100" opens LoginActivity with the "reconnexion" extra.
 */
package com.telroren.logipol.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.adapters.FichePatrouilleAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FichePatrouilleFragment extends Fragment {

    private static final String TAG = "V5_OTV_FRAGMENT";

    /**
     * Kept as a field so the inflated hierarchy built in onCreateView is the one returned to the
     * fragment manager.
     */
    private View rootView;
    /**
     * Captured in onCreateView and used by the listeners and the callback, which run later; it is
     * null until then.
     */
    private Activity activity;
    private RelativeLayout layout;

    private SwipeRefreshLayout refreshLayout;

    /**
     * The empty-state image and text are always toggled opposite to rv: both visible with rv gone,
     * or both gone with rv visible.
     */
    private ImageView imgPasFP;
    private TextView txtPasFP;
    private RecyclerView rv;

    /**
     * A new dialog is created for each load and stored here so the callback can dismiss it.
     * Starting another load replaces the reference.
     */
    private ProgressDialog progressDialog;


    public static FichePatrouilleFragment newInstance() {
        return new FichePatrouilleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_fiche_patrouille, container, false);
        layout = (RelativeLayout) rootView.findViewById(R.id.fragment_fiche_patrouille_rootview);

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_layout_fiche_patrouille);

        imgPasFP = layout.findViewById(R.id.img_pas_fp);
        txtPasFP = layout.findViewById(R.id.txt_pas_fp);

        rv = layout.findViewById(R.id.rv);

        activity = getActivity();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

            }
        }, 100);

        // A pull always restarts the whole chain from the event-type request, even when both lists
        // are already cached. When offline, the indicator is stopped here because no callback will
        // arrive to stop it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (Connectivity.isConnected(activity)) {

                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Chargement des fiches patrouilles ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // setCallback must come before the request on the shared Constants.WS_LOGIPOL
                    // object. Step 2 equals STEP_GET_TYPES_EVENEMENT, so the first answer enters
                    // the event-type branch.
                    WSCallback callback = new PatrouillesCallbackInterne();
                    Constants.WS_LOGIPOL.setCallback(callback, 2);
                    Constants.WS_LOGIPOL.getTypesEvenement();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Aucune connexion internet", -1, R.color.rouge);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        rv.setLayoutManager(llm);


        // Both lists must be non-empty to skip loading. For example, cached patrols with no event
        // types still trigger the full two-step reload.
        if ((ListesV5.listeFichePatrouille != null) && (ListesV5.listeFichePatrouille.size() > 0)
                && (ListesV5.listeTypesEvenement != null) && (ListesV5.listeTypesEvenement.size() > 0)) {

            imgPasFP.setVisibility(View.GONE);
            txtPasFP.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            FichePatrouilleAdapter adapter = new FichePatrouilleAdapter(activity);

            rv.setAdapter(adapter);
        } else {
            // Chargement des patrouilles
            if (Connectivity.isConnected(activity)) {

                // When offline at creation, nothing is requested and no message is shown; the
                // views stay as inflated.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Chargement des fiches patrouilles ...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                WSCallback callback = new PatrouillesCallbackInterne();
                Constants.WS_LOGIPOL.setCallback(callback, 2);
                Constants.WS_LOGIPOL.getTypesEvenement();
            }
        }

        return rootView;
    }

    /**
     * A single instance handles both answers of a chain: it re-registers itself for the second
     * request, so the step number passed back tells the two answers apart.
     */
    private class PatrouillesCallbackInterne implements WSCallback {

        /**
         * These values must match the step numbers given to setCallback; onCreateView passes the
         * literal 2 for the event-type request.
         */
        private final int STEP_GET_FICHE_PATROUILLE = 1;
        private final int STEP_GET_TYPES_EVENEMENT = 2;

        @Override
        public void onResultWS(int step, JSONObject json) {

            try {
                // toString(3) pretty-prints with an indent of three spaces. Its JSONException is
                // only logged, so a logging failure never stops the handling below.
                Log.d(TAG, "onResultWS: " + json.toString(3));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Chargement des types d'événement
            if (step == STEP_GET_TYPES_EVENEMENT) {

                // Si pas d'erreur de connexion au ws
                if (!json.has("errors") && !json.has("error")) {
                    // A missing, non-array or empty "typesEvenement" falls to the else branch and
                    // is reported as an error.
                    JSONArray listeEvenements = json.optJSONArray("typesEvenement");
                    if (listeEvenements != null && listeEvenements.length() > 0) {

                        // The previous event types are discarded and replaced with a fresh list
                        // before filling.
                        ListesV5.listeTypesEvenement = new ArrayList<>();

                        for (int i = 0; i < listeEvenements.length(); i++) {
                            // Enregistrement des propriétés de chaque événément
                            JSONObject jsonEvenement = listeEvenements.optJSONObject(i);

                            // optString gives an empty string for a missing "id" or "libelle", so
                            // incomplete entries are still added.
                            ListesV5.listeTypesEvenement.add(new Item(jsonEvenement.optString("id"),
                                    jsonEvenement.optString("libelle")));

                        }

                        OperationsListes.saveListe(listeEvenements, 0, "typesEvenementV5");

                        // Chargement du référentiel des patrouilles
                        Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FICHE_PATROUILLE);
                        // The return skips the shared dismissal block below, so the spinner and
                        // refresh indicator stay up until the patrol answer arrives.
                        Constants.WS_LOGIPOL.getPatrouilles();
                        return;

                    } else {
                        imgPasFP.setVisibility(View.VISIBLE);
                        txtPasFP.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                        V5Toolkit.afficheTopSnackbar(activity, "Une erreur s'est produite", -1,
                                R.color.colorPrimaryDark);
                    }
                } else {

                    // Every entry of "errors" is checked; each entry coded "403" starts its own
                    // LoginActivity, and the dialog and indicator are cleared on each pass.
                    if (json.has("errors")) {
                        JSONArray listeErrors = json.optJSONArray("errors");

                        for (int i = 0; i < listeErrors.length(); i++) {
                            JSONObject jsonError = listeErrors.optJSONObject(i);
                            if (jsonError != null && jsonError.has("codeRetour")) {
                                if (jsonError.optString("codeRetour").equals("403")) {
                                    Intent intentLogin = new Intent(activity, LoginActivity.class);
                                    intentLogin.putExtra("reconnexion", true);
                                    activity.startActivity(intentLogin);
                                }
                            }

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        // The alert is shown whatever the error codes were, including after a
                        // login screen was launched.
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);
                    } else {
                        if (json.has("error")) {
                            // optString turns a numeric 100 into "100" as well, so both forms lead
                            // to the login screen.
                            if (json.optString("error").equals("100")) {
                                Intent intentLogin = new Intent(activity, LoginActivity.class);
                                intentLogin.putExtra("reconnexion", true);
                                // Fragment.startActivity needs the fragment to be attached, hence
                                // the isAdded check; the "errors" branch calls the activity
                                // directly instead.
                                if (isAdded()) {
                                    startActivity(intentLogin);
                                }
                            }

                            V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);

                        } else {
                            V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                        }
                    }
                }

                // This runs after every event-type response except the successful one that
                // chains the patrol request. The spinner therefore stays while patrols load.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            // The dialog is dismissed at once for every patrol answer, successful or not, because
            // this step ends the chain.
            if (step == STEP_GET_FICHE_PATROUILLE) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Si pas d'erreur
                if (!json.has("errors") && !json.has("error")) {
                    JSONArray listeFichesPatrouilles = json.optJSONArray("patrouilles");
                    if (listeFichesPatrouilles != null && listeFichesPatrouilles.length() > 0) {
                        // The shared patrol list is replaced only when the answer holds at least
                        // one sheet; an empty answer leaves the previous list in ListesV5.
                        ListesV5.listeFichePatrouille = new ArrayList<>();

                        for (int i = 0; i < listeFichesPatrouilles.length(); i++) {
                            // Each sheet is parsed in its own try, so a malformed sheet shows a
                            // snackbar and is skipped while the remaining sheets are still
                            // processed.
                            try {
                                // Enregistrement des propriétés de chaque fiche patrouille
                                JSONObject jsonFichePatrouille = listeFichesPatrouilles.getJSONObject(i);

                                FichePatrouille fichePatrouille = new FichePatrouille(jsonFichePatrouille);

                                // Récupération des OTV
                                JSONArray listeOtv = jsonFichePatrouille.optJSONArray("otv");
                                // It stays null when a sheet has no "otv" array or an empty one,
                                // and that null is what the sheet receives.
                                List<Habitation> listeHabitations = null;

                                if (listeOtv != null && listeOtv.length() > 0) {
                                    listeHabitations = new ArrayList<>();
                                    for (int j = 0; j < listeOtv.length(); j++) {
                                        JSONObject jsonOtv = listeOtv.getJSONObject(j);

                                        // Each Habitation is given the id of its parent sheet,
                                        // linking the two.
                                        Habitation otv = new Habitation(jsonOtv, fichePatrouille.getId());
                                        listeHabitations.add(otv);
                                    }
                                } else {
                                    // One snackbar is shown per empty sheet, so three empty sheets
                                    // produce three messages.
                                    V5Toolkit.afficheTopSnackbar(activity, "Fiche OTV " + fichePatrouille.getNom() + " vide",
                                            0, R.color.colorPrimaryDark);
                                }

                                fichePatrouille.setListeHabitations(listeHabitations);

                                ListesV5.listeFichePatrouille.add(fichePatrouille);

                                OperationsListes.saveListe(listeFichesPatrouilles, 0, "listePatrouillesV5");


                            } catch (JSONException e) {
                                e.printStackTrace();
                                V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                            }
                        }

                        // The list is shown after the loop even if some sheets failed, so it may
                        // hold fewer sheets than the answer.
                        imgPasFP.setVisibility(View.GONE);
                        txtPasFP.setVisibility(View.GONE);
                        rv.setVisibility(View.VISIBLE);

                        FichePatrouilleAdapter adapter = new FichePatrouilleAdapter(activity);

                        rv.setAdapter(adapter);

                    } else {
                        // No sheets received: the empty state is shown, but the previous shared
                        // list is kept and onResume will show it again.
                        imgPasFP.setVisibility(View.VISIBLE);
                        txtPasFP.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                        V5Toolkit.afficheTopSnackbar(activity, "Aucune fiche patrouille", -1,
                                R.color.colorPrimaryDark);
                    }
                } else {

                    // Same handling as for event types, except the dialog was already dismissed
                    // above; the refresh indicator is cleared after this block.
                    if (json.has("errors")) {
                        JSONArray listeErrors = json.optJSONArray("errors");
                        for (int i = 0; i < listeErrors.length(); i++) {
                            JSONObject jsonError = listeErrors.optJSONObject(i);
                            if (jsonError != null && jsonError.has("codeRetour")) {
                                if (jsonError.optString("codeRetour").equals("403")) {
                                    Intent intentLogin = new Intent(activity, LoginActivity.class);
                                    intentLogin.putExtra("reconnexion", true);
                                    activity.startActivity(intentLogin);
                                }
                            }
                        }

                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);

                    } else {
                        if (json.has("error")) {
                            if (json.optString("error").equals("100")) {
                                Intent intentLogin = new Intent(activity, LoginActivity.class);
                                intentLogin.putExtra("reconnexion", true);
                                if (isAdded()) {
                                    startActivity(intentLogin);
                                }
                            }

                            V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);

                        } else {
                            V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                        }
                    }
                }

                // Runs for every patrol answer, success or error, so a pull-to-refresh always ends
                // here.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

        }
    }


    /**
     * Hides the keyboard, sets the toolbar title and switches the drawer to the home entry. The
     * toolbar id comes from a different R class than the rest of the file.
     */
    private void afficheAccueil() {

        V5Toolkit.hideKeyboard(activity);

        // Set the proper title
        Toolbar toolbar = (Toolbar) activity.findViewById(com.telroren.logipol.android.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Logipol V5 - Mobile");
        }

        // Launch the accueil menu item
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_accueil, 0);
        BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_accueil);
    }

    /**
     * Rebuilds the adapter whenever patrols are cached, for example after returning from another
     * screen. Unlike onCreateView, it does not require the event types.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ListesV5.listeFichePatrouille != null && ListesV5.listeFichePatrouille.size() > 0) {
            imgPasFP.setVisibility(View.GONE);
            txtPasFP.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            FichePatrouilleAdapter adapter = new FichePatrouilleAdapter(activity);

            rv.setAdapter(adapter);
        }
    }
}
