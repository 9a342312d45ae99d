/*
 * Tests the vehicle sheet opened from the fourrière list: the move and the removal to a pound sent
 * to the test server, the refusal of a future removal date, a removal with no pound listed, a move
 * kept offline in a .vd file, and the map page whose JavaScript bridge opens a sheet again. Each
 * test opens a sheet by plate through AvecFourriere, clicks an action, answers the dialog through
 * confirme, then reads what the server received, the files written or the screen shown.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MapJavascriptInterface;
import com.telroren.logipol.mobile.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;

/** Job 21: a vehicle's move and removal to a pound, online and offline, and its map. */
public class FicheVehiculeActivityTest extends AvecFourriere {

    @Test
    public void leDeplacementEnLigneEstEnregistreParLeServeur() {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "AB-123-CD");
        // Counting the stored moves first keeps the wait correct whatever earlier tests sent to
        // the shared server.
        int avant = recus("deplacements").length();
        fiche.findViewById(R.id.btn_deplace).performClick();
        confirme();
        attend("déplacement", () -> recus("deplacements").length() > avant);
        // AB-123-CD is record 400, and the move is credited to A01, the logged-in agent.
        assertEquals("400", dernier("deplacements").optString("fiche"));
        assertEquals("A01", dernier("deplacements").optString("agent"));
        // The sheet finishes only after the server has answered, so the toast is checked after
        // that wait.
        attend("retour à la liste", fiche::isFinishing);
        assertEquals("Déplacement enregistré", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lEnlevementVersUneFourriereRefuseUneDateFuturePuisEstEnregistre() {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "JK-012-LM");
        fiche.findViewById(R.id.btn_enlevement).performClick();
        EditText date = fiche.findViewById(R.id.date_enlevement);
        // The field opens holding the current date and time, which is kept so it can be put back
        // after the refused date.
        String maintenant = date.getText().toString();
        date.setText("01/01/2099 10:00");
        fiche.findViewById(R.id.btn_ajoute_enlevement).performClick();
        // The future date is refused through the date field's error text.
        assertEquals("La date d'enlèvement ne peut être dans le futur", date.getError().toString());

        date.setText(maintenant);
        fiche.findViewById(R.id.btn_ajoute_enlevement).performClick();
        confirme();
        // Earlier tests may already have stored removals, so besides the count the wait also
        // requires the last removal to be record 403, JK-012-LM.
        attend("enlèvement", () -> recus("enlevements").length() > 0 && dernier("enlevements").optString("fiche").equals("403"));
        assertEquals("1", dernier("enlevements").optString("fourriere"));
        attend("retour à la liste", fiche::isFinishing);
    }

    @Test
    public void lEnlevementSansFourriereNeFermePasLaFiche() {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "AB-123-CD");
        // Emptying the pound list after the sheet has opened leaves the removal form with no pound
        // to choose.
        ListesV5.listeFourrieres = new ArrayList<>();
        int avant = recus("enlevements").length();
        fiche.findViewById(R.id.btn_enlevement).performClick();
        fiche.findViewById(R.id.btn_ajoute_enlevement).performClick();
        confirme();
        // With no pound, the confirmed removal sends nothing and the sheet stays open.
        assertFalse(fiche.isFinishing());
        assertEquals(avant, recus("enlevements").length());
    }

    @Test
    public void horsLigneLeDeplacementEstGardeDansUnFichierVd() throws Exception {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "GH-789-JK");
        // horsLigne only clears the active network, so the app takes its offline path while the
        // test server keeps running.
        horsLigne();
        fiche.findViewById(R.id.btn_deplace).performClick();
        confirme();
        // The file is listed right after confirme without any further wait, so the offline move
        // must already be written once the dialog's click has been handled.
        File[] vd = new File(Constants.DIR_OFFLINE).listFiles((d, nom) -> nom.endsWith(".vd"));
        assertEquals(1, vd.length);
        assertEquals("402", FileUtil.deserializeJSON(vd[0]).optString("fiche"));
        // Offline, the sheet closes at once, whereas online it closes after the server's answer.
        assertTrue(fiche.isFinishing());
    }

    @Test
    public void laCarteChargeMapHtmlAvecLePontQuiOuvreLaFiche() {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "AB-123-CD");
        fiche.findViewById(R.id.linear_layout_map).performClick();
        MapActivity carte = suivante(fiche, MapActivity.class);
        // The map receives the records as GeoJSON in an extra, which must include record 400.
        assertTrue(carte.getIntent().getStringExtra("geoJSON").contains("400"));
        ShadowWebView web = Shadows.shadowOf((WebView) carte.findViewById(R.id.webview_map));
        assertEquals("file:///android_asset/map.html", web.getLastLoadedUrl());

        ((MapJavascriptInterface) web.getJavascriptInterface("JSInterface")).afficheFicheVehicule("400");
        Intent ouverte = demarree(carte);
        assertEquals(FicheVehiculeActivity.class.getName(), ouverte.getComponent().getClassName());
        // The started sheet carries the FicheFourriere in its vehicule extra, whose plate must
        // match record 400.
        assertEquals("AB-123-CD", ((FicheFourriere) ouverte.getSerializableExtra("vehicule")).getVehicule().getImmatriculation());
    }

    /** "Oui" in the confirmation dialog. */
    private static void confirme() {
        // Fails at once if the action did not open a confirmation dialog.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The always-true condition only idles the main looper once, so the handler of the Oui
        // button runs before the test goes on.
        attend("confirmation", () -> true);
    }
}
