package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Fourrière jobs: the drawer's Fourrière entry, its list, and a record opened from the list. */
public abstract class AvecFourriere extends AvecServeur {

    /** A new session downloads the impound lists again. */
    @Before
    public void listesFourriereVides() {
        ListesV5.listeFichesFourriere = null;
        ListesV5.listeFichesFourriereEnleves = null;
        ListesV5.listeFourrieres = null;
        Constants.rafraichirVehicules = false;
    }

    /** Drawer → Fourrière, once the records are listed. */
    protected static MainActivity ouvreFourriere() {
        MainActivity main = connecte();
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_fourriere, 0);
        attend("liste des fiches fourrière", () -> main.findViewById(R.id.rv) != null
                && ((RecyclerView) main.findViewById(R.id.rv)).getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** The list's rows, all laid out. */
    protected static String lignes(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return textes(rv);
    }

    /** Taps the row of the given plate and opens the vehicle sheet it starts. */
    protected static FicheVehiculeActivity ouvreFiche(MainActivity main, String plaque) {
        lignes(main);
        RecyclerView rv = main.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (textes(rv.getChildAt(i)).contains(plaque)) {
                rv.getChildAt(i).findViewById(R.id.cv).performClick();
                return suivante(main, FicheVehiculeActivity.class);
            }
        }
        throw new AssertionError("Fiche absente de la liste : " + plaque + "\n" + textes(rv));
    }

    /** Builds the next activity the app starts, checking its class. */
    protected static <T extends Activity> T suivante(Activity depuis, Class<T> classe) {
        Intent intent = demarree(depuis);
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** The next screen the app starts (system requests such as permission prompts skipped), once started. */
    protected static Intent demarree(Activity depuis) {
        Intent[] suivant = new Intent[1];
        attend("ouverture d'un écran", () -> {
            Intent i;
            do {
                i = Shadows.shadowOf(depuis).getNextStartedActivity();
            } while (i != null && i.getComponent() == null);
            suivant[0] = i;
            return i != null;
        });
        return suivant[0];
    }

    /** What the server holds for the demo client under the given key. */
    protected static JSONArray recus(String cle) {
        JSONArray a = serveur.getDonnees().optJSONArray("clients").optJSONObject(0).optJSONArray(cle);
        return a == null ? new JSONArray() : a;
    }

    protected static JSONObject dernier(String cle) {
        JSONArray a = recus(cle);
        return a.optJSONObject(a.length() - 1);
    }

    protected static String textes(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(textes(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
