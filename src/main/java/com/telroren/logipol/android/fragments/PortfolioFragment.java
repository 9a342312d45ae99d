/*
 * Shows the activity screen and holds a web-service callback that handles the register-list
 * response (step 1). On error payloads the callback can send the user to LoginActivity to
 * reconnect, closes the shared progress dialog and shows an alert. On success it rebuilds
 * ListesV5.listeRegistresActivites from the "registres" array, saves the raw array and replaces
 * the progress dialog with a new one. If the list is missing or empty, it reports this and
 * navigates to the home drawer entry. The activity and progressDialog fields are shared with the
 * inner callback, and activity is set only in onCreateView, so callbacks depend on the view having
 * been created first.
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
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.Registre;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.mobile.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortfolioFragment extends Fragment {
    private static final String TAG = "V5_ACTIVITE";
    private Activity activity;
    private ProgressDialog progressDialog;
    private RelativeLayout layout;

    public static PortfolioFragment newInstance() {
        return new PortfolioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootview = inflater.inflate(R.layout.fragment_activite, container, false);
        layout = rootview.findViewById(R.id.fragment_article_rootview);
        // Captured here for later use by the callback and afficheAccueil; it stays null until the
        // view is created.
        activity = getActivity();

        return rootview;
    }

    private class CallbackInterne implements WSCallback {
        /**
         * Only responses whose step argument equals 1 are processed; any other step is ignored
         * after logging.
         */
        private final int STEP_GET_REGISTRES = 1;


        @Override
        public void onResultWS(int step, JSONObject jsonObject) {
            try {
                // toString(3) pretty-prints with a three-space indent; a JSONException here only
                // skips the log and handling continues.
                Log.d(TAG, "onResultWS: " + jsonObject.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (STEP_GET_REGISTRES == step) {

                // When both keys are present, only the "errors" array branch runs, because it is
                // tested first.
                if (jsonObject.has("errors") || jsonObject.has("error")) {

                    if (jsonObject.has("errors")) {
                        JSONArray errors = jsonObject.optJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject objectErrors = errors.optJSONObject(i);
                            if (objectErrors != null) {
                                // optString turns a numeric 403 into "403" as well, so both string
                                // and number forms start the reconnection screen.
                                if (objectErrors.has("codeRetour") && objectErrors.optString("codeRetour").equals("403")) {

                                    Intent intent = new Intent(activity, LoginActivity.class);

                                    intent.putExtra("reconnexion", true);

                                    activity.startActivity(intent);

                                }
                            }
                            // This runs once per array element, but the isShowing check makes
                            // later iterations do nothing after the first dismissal.
                            if (progressDialog != null && progressDialog.isShowing()) {

                                progressDialog.dismiss();

                            }
                        }
                        // The alert is shown after the loop even when LoginActivity was started
                        // for a 403 entry.
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);

                    } else if (jsonObject.has("error")) {

                        String code = jsonObject.optString("error");
                        // Here a single "error" value of "100" triggers the reconnection; this
                        // launch goes through the fragment's own startActivity rather than the
                        // activity's.
                        if (code.equals("100")) {

                            Intent intent = new Intent(activity, LoginActivity.class);

                            intent.putExtra("reconnexion", true);

                            startActivity(intent);

                        }
                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();

                        }
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);
                    } else {
                        V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", Snackbar.LENGTH_SHORT, R.color.rouge);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        afficheAccueil();
                    }
                } else {
                    JSONArray registres = jsonObject.optJSONArray("registres");
                    if (registres != null && registres.length() > 0) {

                        // Each successful response replaces the shared static list with a fresh
                        // one, so registers from an earlier load are dropped.
                        ListesV5.listeRegistresActivites = new ArrayList<>();
                        for (int i = 0; i < registres.length(); i++) {
                            JSONObject item = registres.optJSONObject(i);
                            Registre registre = new Registre(item);
                            ListesV5.listeRegistresActivites.add(registre);
                        }
                        // Sauvegarde la liste de registres
                        OperationsListes.saveListe(registres, 0L, "registresActivitesV5");
                        if (ListesV5.listeRegistresActivites.size() > 0) {
                            // Mise à jour de la progresseDialog
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The old dialog is dismissed first so that two dialogs are never left
                            // showing; the new one stays up until a later dismissal.
                            progressDialog = V5Toolkit.afficheProgressDialog(activity, "Chargement des types d'activité");
                        }
                    } else {
                        // Afficher un message d'erreur
                        V5Toolkit.afficheTopSnackbar(activity, "La liste de registres est vide", Snackbar.LENGTH_LONG, R.color.rouge);
                        //Fermer la progresseDialog
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A missing "registres" key and an empty array both end here and fall back
                        // to the home screen.
                        afficheAccueil();
                    }
                }
            }
        }
    }


    /**
     * Returns the UI to the home entry: hides the keyboard, sets the toolbar title if a toolbar
     * exists, then drives the static BlockData.navigationView, which must already be set.
     */
    private void afficheAccueil() {
        V5Toolkit.hideKeyboard(activity);
        // This id comes from com.telroren.logipol.android.R, not the imported R, and the toolbar may
        // be missing.
        Toolbar toolbar = activity.findViewById(com.telroren.logipol.android.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Logipol V5 - Mobile");
        }
        int navigation = R.id.activity_main_drawer_accueil;
        // performIdentifierAction runs the home item's handler as if it were tapped, and
        // setCheckedItem then highlights it in the drawer.
        BlockData.navigationView.getMenu().performIdentifierAction(navigation, 0);
        BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_accueil);
    }
}
