/*
 * Sends an animal-record search to the server and lists the results. A click reads the type from
 * the spinner, shows a progress dialog, registers a CallbackInterne bound to that type, and calls
 * getFichesChiens. The callback closes the dialog and then takes one of three paths: the records
 * stored under the type's key become the list, an "errors" array is handled, or a single "error"
 * code is handled. A 403 or 100 code sends the user back to LoginActivity to reconnect, and the
 * connection alert is shown on every error path.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.activites.FicheAnimalActivity;
import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.adapters.FichesAnimauxAdapter;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Animal;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.animalClickListener;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up animal records on the server (dangerous dogs, biting dogs, lost animals). The kind
 * chosen in the spinner is the web-service action and also the typeAnimal of the parsed records.
 */
public class AnimauxFragment extends Fragment {
    private static final String TAG = "V5_ANIMAUX";

    /**
     * The ids are the server list names, which Animal and FicheAnimalActivity test.
     */
    private Item[] typesRecherche = {new Item("chiensDangereux", "Chiens dangereux"),
            new Item("chiensMordeurs", "Chiens mordeurs"),
            new Item("perdus", "Animaux perdus")};

    /**
     * Captured in onCreateView and used later inside the callback for dialogs, snackbars and
     * intents.
     */
    private Activity activity;
    private Spinner spTypeRecherche;
    private EditText txtRecherche;
    private Button btnRechercher;
    private RecyclerView rv;

    /**
     * Set by the click and dismissed by the callback, so the two share this field.
     */
    private ProgressDialog progressDialog;

    public static AnimauxFragment newInstance() {
        return new AnimauxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animaux, container, false);

        spTypeRecherche = view.findViewById(R.id.sp_type_recherche);
        txtRecherche = view.findViewById(R.id.txt_recherche);
        btnRechercher = view.findViewById(R.id.btn_rechercher);
        rv = view.findViewById(R.id.rv_animaux);

        activity = getActivity();

        rv.setLayoutManager(new LinearLayoutManager(activity));

        ArrayAdapter adapterS = new ArrayAdapter<Item>(activity, R.layout.spinner_item, typesRecherche);
        adapterS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTypeRecherche.setAdapter(adapterS);

        btnRechercher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                V5Toolkit.hideKeyboard(activity);
                // The id is the server list name, which is both the web-service action and the key
                // that holds the results.
                String typeAnimal = ((Item) spTypeRecherche.getSelectedItem()).getId();
                progressDialog = V5Toolkit.afficheProgressDialog(activity, "Recherche des fiches");
                // An empty type makes the server search the value in the whole record.
                Constants.WS_LOGIPOL.setCallback(new CallbackInterne(typeAnimal), 1);
                // The search text is trimmed before it is sent; the result arrives later through
                // the callback registered just before.
                Constants.WS_LOGIPOL.getFichesChiens(typeAnimal, "", txtRecherche.getText().toString().trim());
            }
        });

        return view;
    }

    /**
     * The type is fixed when the callback is created, so changing the spinner before the reply
     * arrives does not change how the reply is read.
     */
    private class CallbackInterne implements WSCallback {

        private String typeAnimal;

        CallbackInterne(String typeAnimal) {
            this.typeAnimal = typeAnimal;
        }

        @Override
        public void onResultWS(int step, JSONObject json) {
            Log.d(TAG, "onResultWS: " + json.toString());
            // The dialog is closed before any branch, so it goes away on success and on every
            // error.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A reply counts as a success only when it has neither an "errors" nor an "error" key.
            if (!json.has("errors") && !json.has("error")) {
                // optJSONArray returns null when the key is missing or does not hold an array,
                // which leaves the list empty and shows the "Aucune fiche trouvée" snackbar.
                JSONArray array = json.optJSONArray(typeAnimal);
                List<Animal> listeAnimaux = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        listeAnimaux.add(new Animal(array.optJSONObject(i), typeAnimal));
                    }
                }
                if (listeAnimaux.isEmpty()) {
                    V5Toolkit.afficheTopSnackbar(activity, "Aucune fiche trouvée", 0, R.color.colorPrimaryDark);
                }
                // The adapter is replaced on every successful search, so an empty reply also
                // clears the previous results.
                rv.setAdapter(new FichesAnimauxAdapter(activity, listeAnimaux, new animalClickListener() {
                    @Override
                    public void onAnimalClick(Animal animal) {
                        Intent intent = new Intent(activity, FicheAnimalActivity.class);
                        intent.putExtra("animal", animal);
                        startActivity(intent);
                    }
                }));
            } else if (json.has("errors")) {
                JSONArray array = json.optJSONArray("errors");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject r = array.optJSONObject(i);
                    // Each entry whose codeRetour is "403" starts LoginActivity with the
                    // reconnexion flag.
                    if (r != null && r.has("codeRetour") && r.optString("codeRetour").equals("403")) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        activity.startActivity(intent);
                    }
                }
                // The alert appears even when a reconnection has just been started.
                V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les fiches", activity);
            } else {
                // This branch is reached only when "error" is present; code "100" triggers a
                // reconnection.
                if (json.optString("error").equals("100")) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("reconnexion", true);
                    startActivity(intent);
                }
                V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les fiches", activity);
            }
        }
    }
}
