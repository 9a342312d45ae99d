/*
 * Tests the GPS tracker screen of MainActivity under Robolectric, using a WebView shadow that
 * records every URL the view loads. Each test can therefore inspect the page load and each
 * javascript: call the app makes. ouvreGps logs in, picks the drawer's GPS entry and hands attend
 * a condition on locateMe() having been called. The tests then click checkboxes and buttons and
 * read the recorded URLs, the bridge object and the test server's data. The URL list and two
 * ListesV5 statics are shared between tests, so listesVides resets them before each test.
 */
package com.telroren.logipol.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.FicheHabitationActivity;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MapJavascriptInterface;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The GPS screen: the live map page, its bridge and records, auto zoom, and points of interest. */
@Config(shadows = TraceurGPSFragmentTest.WebViewEnregistreur.class)
public class TraceurGPSFragmentTest extends AvecServeur {

    /**
     * Keeps every URL the WebView is asked to load (Robolectric's own shadow keeps the last one). A
     * page finishes loading; a javascript: URL runs in the page and loads none.
     */
    @Implements(WebView.class)
    public static class WebViewEnregistreur extends ShadowWebView {
        /**
         * Static so the helpers can read it without the shadow instance; it grows during a test
         * and is emptied in listesVides.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // javascript: URLs are recorded, then return before the load callbacks and the
            // superclass, so they neither fire a page load nor replace the last loaded page.
            if (url.startsWith("javascript:")) return;
            // Fires the WebViewClient's successful-load callbacks before passing the URL on, so
            // code that reacts to the page load runs.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Before
    public void listesVides() {
        // Empties the recorded URLs and both ListesV5 sheet lists, so nothing from an earlier test
        // is seen here.
        WebViewEnregistreur.urls.clear();
        ListesV5.listeFichePatrouille = null;
        ListesV5.listeFichesFourriere = null;
    }

    @Test
    public void laCarteChargeLaPageAvecLePontEtRecoitLesFichesPatrouille() throws Exception {
        MainActivity main = ouvreGps();
        WebView webView = main.findViewById(R.id.webview);
        // Index 0 is the map page asset; the loop below requires every later URL to be a
        // javascript: call.
        assertEquals("file:///android_asset/mapTraceur.html", WebViewEnregistreur.urls.get(0));
        Object pont = Shadows.shadowOf(webView).getJavascriptInterface("JSInterface");
        assertTrue(pont instanceof MapJavascriptInterface);

        ((CheckBox) main.findViewById(R.id.check_fiches_patrouille_map)).performClick();
        // Ticking the patrol box must produce a sendDonneesV5 call; that call existing is the
        // condition given to attend.
        attend("fiches patrouille sur la carte", () -> dernierAppel("sendDonneesV5") != null);
        JSONArray features = new JSONObject(dernierAppel("sendDonneesV5")).getJSONArray("features");
        // A TreeSet sorts the ids, so feature order does not matter: ids arriving as 503, 501, 502
        // still print as [501, 502, 503].
        TreeSet<String> ids = new TreeSet<>();
        for (int i = 0; i < features.length(); i++) ids.add(features.getJSONObject(i).getJSONObject("properties").getString("idFiche"));
        assertEquals("[501, 502, 503]", ids.toString());

        // Every function the app calls is defined by the page, with room for the arguments passed.
        String page = FileUtil.convertStreamToString(main.getAssets().open("mapTraceur.html"));
        // Starts at 1 to skip the page URL.
        for (String url : WebViewEnregistreur.urls.subList(1, WebViewEnregistreur.urls.size())) {
            // DOTALL lets an argument span lines, and the greedy group runs up to the final
            // closing parenthesis.
            Matcher appel = Pattern.compile("javascript:(\\w+)\\((.*)\\)", Pattern.DOTALL).matcher(url);
            assertTrue(url, appel.matches());
            // Takes the first definition of that function in the page; its group holds the text of
            // the parameter list.
            Matcher def = Pattern.compile("function " + appel.group(1) + "\\s*\\(([^)]*)\\)").matcher(page);
            assertTrue("absente de la page : " + appel.group(1), def.find());
            // Fewer arguments than parameters pass, more fail. For example, updateZoomAuto(true)
            // passes 1 argument and needs at least one declared parameter; an empty parameter list
            // counts as 0.
            assertTrue(url, nbArguments(appel.group(2)) <= (def.group(1).trim().isEmpty() ? 0 : def.group(1).split(",").length));
        }

        // A marker's "Voir la fiche" goes through the bridge to the dwelling's sheet.
        ((MapJavascriptInterface) pont).afficheOTV("502");
        // The dwelling's sheet is the next started intent, and the dwelling travels as the
        // Serializable extra "habitation".
        Intent fiche = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FicheHabitationActivity.class.getName(), fiche.getComponent().getClassName());
        assertEquals("PETIT", ((Habitation) fiche.getSerializableExtra("habitation")).getNom());
    }

    @Test
    public void leZoomAutomatiqueEstTransmisALaPageEtGarde() {
        MainActivity main = ouvreGps();
        // The call with true must have been made while the screen opened.
        assertTrue(WebViewEnregistreur.urls.contains("javascript:updateZoomAuto(true)"));

        main.findViewById(R.id.check_zoom_auto).performClick();
        // Unticking must make the very last page call and must also be saved in the preferences.
        assertEquals("javascript:updateZoomAuto(false)", WebViewEnregistreur.urls.get(WebViewEnregistreur.urls.size() - 1));
        assertFalse(SharedPreferencesUtil.estZoomAutoTraceur(main));
    }

    @Test
    public void unPointDInteretEstEnregistreParLeServeur() throws Exception {
        MainActivity main = ouvreGps();
        // Sets the position the point is taken at; the third argument is the altitude, as
        // lePontRepondALaPage checks with 110.
        positionGps(47.9029, 1.9099, 0);

        main.findViewById(R.id.btn_point_interet).performClick();
        // The condition is that a dialog is showing and the screen text holds its title; the
        // address is then checked against the whole screen text.
        attend("adresse du point", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ecran(main).contains("Ajout de point d'intérêt"));
        assertTrue(ecran(main), ecran(main).contains("Adresse : 1 Place de la Mairie Saint-Aubin-sur-Loire"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("  Portail ouvert, rue déserte ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The point is searched for among the traces of the first client's first terminal on the
        // server.
        attend("point d'intérêt reçu", () -> poi("Portail ouvert, rue déserte") != null);
        JSONObject poi = poi("Portail ouvert, rue déserte");
        // The stored coordinates must equal the position set above, within 1e-9.
        assertEquals(47.9029, poi.getDouble("lat"), 1e-9);
        assertEquals(1.9099, poi.getDouble("lon"), 1e-9);
    }

    /* ---------- aides ---------- */

    private static MainActivity ouvreGps() {
        MainActivity main = connecte();
        // Opens the GPS entry through the static navigation view's menu rather than
        // MainActivityTest.menu.
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_gps, 0);
        // A recorded locateMe() call is taken as the sign that the map page has loaded.
        attend("page de la carte chargée", () -> WebViewEnregistreur.urls.contains("javascript:locateMe()"));
        return main;
    }

    /** The argument of the latest call of this page function, or null. */
    private static String dernierAppel(String fonction) {
        String dernier = null;
        for (String url : WebViewEnregistreur.urls) {
            // 12 is the length of "javascript:" (11) plus "(", and the end index drops the closing
            // ")". For "javascript:f(1)" with fonction "f", the substring runs from 13 to 14 and
            // gives "1". Later matches overwrite earlier ones, so the last call wins.
            if (url.startsWith("javascript:" + fonction + "(")) dernier = url.substring(12 + fonction.length(), url.length() - 1);
        }
        return dernier;
    }

    /** Top-level arguments in a JavaScript argument list (the app passes JSON, so strings are double-quoted). */
    private static int nbArguments(String args) {
        // A blank list counts as no arguments; otherwise counting starts at 1 and each separating
        // comma adds one.
        if (args.trim().isEmpty()) return 0;
        int n = 1, profondeur = 0;
        boolean chaine = false;
        // Only commas at depth 0 and outside quotes count. For example, "a,b",[1,2],{"x":3} gives
        // 3.
        for (char c : args.toCharArray()) {
            // A double quote switches string mode on or off, so brackets and commas inside strings
            // are ignored.
            if (c == '"') chaine = !chaine;
            else if (chaine) continue;
            else if (c == '[' || c == '{' || c == '(') profondeur++;
            else if (c == ']' || c == '}' || c == ')') profondeur--;
            else if (c == ',' && profondeur == 0) n++;
        }
        return n;
    }

    /** The point of interest with this observation among the server's traces for this terminal, or null. */
    private static JSONObject poi(String obs) {
        try {
            // optJSONArray gives null when the terminal has no traces yet, and the loop conditions
            // accept that; the same holds for a trace without pois.
            JSONArray traces = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray("terminaux").getJSONObject(0).optJSONArray("traces");
            for (int i = 0; traces != null && i < traces.length(); i++) {
                JSONArray pois = traces.getJSONObject(i).optJSONArray("pois");
                for (int j = 0; pois != null && j < pois.length(); j++) {
                    // Returns the first point whose obs matches the text exactly.
                    if (pois.getJSONObject(j).optString("obs").equals(obs)) return pois.getJSONObject(j);
                }
            }
            return null;
        } catch (Exception e) {
            // Any JSON error becomes an AssertionError, so the test fails rather than the caller
            // having to handle JSONException.
            throw new AssertionError(e);
        }
    }
}
