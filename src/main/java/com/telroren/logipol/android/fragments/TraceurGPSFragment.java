package com.telroren.logipol.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traceurGps.TraceurGPSRequetes;
import com.telroren.logipol.android.traceurGps.TraceurGPSService;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.GenereGeoJSON;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.LogipolLocation;
import com.telroren.logipol.android.util.MapJavascriptInterface;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ecran Traceur GPS
 */
public class TraceurGPSFragment extends Fragment implements android.location.LocationListener {

    /**
     * Set in onCreateView before any listener, client or callback is registered, and used as their
     * context, so none of them may run before onCreateView.
     */
    private Activity activity;
    private WebView webView;
    private Switch switchTraceur;
    private TextView tvTraceurActif;
    private Button btnPointInteret;
    private Button btnNouvelleTrace;
    private CheckBox checkZoomAuto;
    private CheckBox checkFichesFourriere;
    private CheckBox checkFichesPatrouille;
    /**
     * The dialogs are kept in fields so that onDestroy can dismiss any that are still showing.
     */
    private AlertDialog dialogPoi;
    private AlertDialog dialogJs;
    /**
     * Shared by the point-of-interest address lookup and the impound download steps, so each step
     * checks isShowing before dismissing it or reusing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built by the step 1 reply as "adresse commune". It stays null until a reply without errors
     * arrives, and later point-of-interest dialogs reuse the last value, even offline.
     */
    private String adresseGps;
    private LocationManager locationManager;
    /**
     * Request code for the permission requests made from the tracking switch; the other permission
     * requests in onCreateView use 1.
     */
    private final static int REQUEST_GPS_PERMISSION = 1234;
    /**
     * Set to true only by the point-of-interest button before its address lookup. The step 1 reply
     * opens the dialog only when it is true and then resets it, so the lookup made in onCreateView
     * never opens a dialog.
     */
    private boolean afficheDialogue = false;

    /**
     * Layer flags read by sendDonneesV5. They start true only when the matching static list is
     * already loaded and non-empty, and the checkboxes change them.
     */
    private boolean afficheFichesFourriere = false;
    private boolean afficheFichesPatrouille = false;

    public static TraceurGPSFragment newInstance() {
        TraceurGPSFragment fragment = new TraceurGPSFragment();
        return fragment;
    }

    /**
     * Builds the screen, starts location updates, asks for the address of the current position,
     * syncs the switch with the service, and loads the map page; listeners are attached only after
     * the initial checkbox states are set.
     */
    @SuppressWarnings("deprecation") @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_traceur_gps, container, false);
        RelativeLayout rl            = (RelativeLayout) view.findViewById(R.id.fragment_gps_root_layout);
        switchTraceur   = (Switch) view.findViewById(R.id.switch_traceur);
        tvTraceurActif            = (TextView) view.findViewById(R.id.tv_traceur_actif);
        btnPointInteret = (Button) view.findViewById(R.id.btn_point_interet);
        btnNouvelleTrace = (Button) view.findViewById(R.id.btn_nouvelle_trace);
        checkZoomAuto = (CheckBox) view.findViewById(R.id.check_zoom_auto);
        checkFichesFourriere = (CheckBox) view.findViewById(R.id.check_fiches_fourriere_map);
        checkFichesPatrouille = (CheckBox) view.findViewById(R.id.check_fiches_patrouille_map);
        // The WebView is looked up inside the root RelativeLayout, not directly from the inflated
        // view.
        webView =(WebView)rl.findViewById(R.id.webview);

        activity = getActivity();
        // Asks for fine location at once; the empty provider callbacks below make the
        // enabled/disabled branch that follows have no effect.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) onProviderEnabled(LocationManager.GPS_PROVIDER);
        else onProviderDisabled(LocationManager.GPS_PROVIDER);



        // Updates are requested only when fine location is already granted: every 10000 ms with a
        // 0 m minimum distance, delivered to onLocationChanged. If permission is granted later, no
        // updates start until the view is created again.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
        }
        // Fetches the current GPS data and, when online, sends it as step 1 so that adresseGps is
        // filled in advance; afficheDialogue is still false, so the reply only stores the address.
        final JSONObject jsonGps = AppelGps.callGPS();

        if(Constants.gps.estDisponible() && Connectivity.isConnected(activity)) {
            CallbackInterne callbackInterne =new CallbackInterne();
            new WsProvisioning(activity, callbackInterne, 1, Constants.CODE_CLIENT).getGps(jsonGps);
        }

        // The switch and the "running since" label reflect whether the service is already running;
        // the label stays hidden when runningSince is null.
        boolean serviceTraceurActif = V5Toolkit.isServiceTraceurRunning(activity);

        switchTraceur.setChecked(serviceTraceurActif);

        if(serviceTraceurActif && TraceurGPSService.runningSince != null) {
            tvTraceurActif.setText(getString(R.string.text_running_since) + " " + DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
            tvTraceurActif.setVisibility(View.VISIBLE);
        }

        // Checking the switch starts the service only after the permission and location-settings
        // checks pass; unchecking always stops it and hides the label.
        switchTraceur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {

                    int fineLocationSelfPermission   = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                    // Below Android Q there is no separate background permission, so it is treated
                    // as granted; on API 28, for example, only fine location can block the start.
                    int backLocationSelfPermission   = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)? ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) : PackageManager.PERMISSION_GRANTED;

                    // If either permission is missing, fine location is requested, together with
                    // background location on Q and later, and the service is not started; the user
                    // has to switch it on again once the permissions are granted.
                    if (fineLocationSelfPermission != PackageManager.PERMISSION_GRANTED || backLocationSelfPermission != PackageManager.PERMISSION_GRANTED) {

                        String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                        }
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_GPS_PERMISSION);
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_GPS_PERMISSION);

                    } else if(!Constants.gps.estActif()){
                        Toast.makeText(activity, "Veuillez activer la localisation et réessayer", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        switchTraceur.setChecked(false);
                    } else{
                        // runningSince is read right after the start call and may still be null,
                        // in which case the label is not updated.
                        V5Toolkit.activeServiceTraceur(activity, true);
                        if(TraceurGPSService.runningSince != null) {
                            tvTraceurActif.setText(getString(R.string.text_running_since) + " " + DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
                            tvTraceurActif.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    V5Toolkit.activeServiceTraceur(activity, false);
                    tvTraceurActif.setVisibility(View.GONE);
                }
            }
        });

        // When tracking may not be turned off and the service is not running, a click checks the
        // switch and triggers the listener above to start it. This must come after the listener is
        // set, and it runs before the switch is disabled on the next line.
        if(!serviceTraceurActif && !Constants.TRACEUR_DESACTIVABLE) switchTraceur.performClick();

        switchTraceur.setEnabled(Constants.TRACEUR_DESACTIVABLE);

        // Online, the address is looked up first and the dialog opens from the step 1 reply behind
        // a progress dialog; offline, the dialog opens at once with the last known address, or
        // with none.
        btnPointInteret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Constants.gps.estDisponible()) {
                    JSONObject jsonGps = AppelGps.callGPS();
                    if(Connectivity.isConnected(activity)) {
                        afficheDialogue = true;
                        new WsProvisioning(activity, new CallbackInterne(), 1, Constants.CODE_CLIENT).getGps(jsonGps);
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Récupération de la localisation, veuillez patienter ...");
                    } else dialoguePOI(Constants.gps.getLocation());
                }
                else V5Toolkit.afficheTopSnackbar(activity, "Réseau ou GPS indisponible", -1, R.color.rouge);
            }
        });

        // With the service running, a new trace is started and the label refreshed; otherwise the
        // switch click goes through the normal start checks.
        btnNouvelleTrace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (V5Toolkit.isServiceTraceurRunning(activity)) {
                    V5Toolkit.nouvelleTraceServiceTraceur(activity);
                    if (TraceurGPSService.runningSince != null) {
                        tvTraceurActif.setText(getString(R.string.text_running_since) + " " + DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
                        tvTraceurActif.setVisibility(View.VISIBLE);
                    }
                }
                else switchTraceur.performClick();
            }
        });


        // Setting the checkboxes before their listeners are attached means no sendDonneesV5 call
        // happens during setup.
        afficheFichesFourriere   = (ListesV5.listeFichesFourriere != null && ListesV5.listeFichesFourriere.size()>0);
        afficheFichesPatrouille  = (ListesV5.listeFichePatrouille != null && ListesV5.listeFichePatrouille.size()>0);

        checkFichesPatrouille.setChecked(afficheFichesPatrouille);
        checkFichesFourriere.setChecked(afficheFichesFourriere);
        // The zoom checkbox takes its saved value here; its listener is attached in
        // onPageFinished, once the page can receive updateZoomAuto.
        checkZoomAuto.setChecked(SharedPreferencesUtil.estZoomAutoTraceur(activity));
        // The same call runs in onLocationChanged just before BlockData.listeCoordonneesTrace is
        // read.
        V5Toolkit.getTrace(activity);

        MapJavascriptInterface mji = new MapJavascriptInterface(activity);

        // JavaScript and geolocation are enabled because the page draws the trace through injected
        // calls such as send and locateMe; geolocation data is stored under the app's files
        // directory.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationDatabasePath(activity.getFilesDir().getPath());
        webSettings.setBuiltInZoomControls(true);

        // The clients are set before loadUrl so that the first page load reaches
        // GeoWebViewClient.onPageFinished.
        webView.setWebViewClient(new GeoWebViewClient());
        webView.setWebChromeClient(new GeoWebChromeClient());

        // The page can call the Java object under the name "JSInterface".
        webView.addJavascriptInterface(mji, "JSInterface");
        webView.loadUrl("file:///android_asset/mapTraceur.html");

        // Each toggle updates the flag and redraws the layers; turning on a layer whose list is
        // empty starts its download in sendDonneesV5.
        checkFichesFourriere.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                afficheFichesFourriere = isChecked;
                sendDonneesV5();
            }
        });

        checkFichesPatrouille.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                afficheFichesPatrouille = isChecked;
                sendDonneesV5();
            }
        });

        return view;
    }

    /**
     * Recomputes the layer flags from the static lists, which may have changed while the fragment
     * was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        afficheFichesFourriere   = (ListesV5.listeFichesFourriere != null && ListesV5.listeFichesFourriere.size()>0);
        afficheFichesPatrouille  = (ListesV5.listeFichePatrouille != null && ListesV5.listeFichePatrouille.size()>0);

        // The listeners are attached at this point, and setChecked calls them only when the value
        // actually changes, so a list that became non-empty (or empty) since the last check
        // triggers sendDonneesV5.
        checkFichesPatrouille.setChecked(afficheFichesPatrouille);
        checkFichesFourriere.setChecked(afficheFichesFourriere);
    }

    /**
     * Shows a dialog to confirm a point of interest at the given position, with a free-text note
     * that can also be dictated through the voice helper on the input field.
     */
    private void dialoguePOI(final LogipolLocation geolocalisation) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // String.format uses the default locale with six decimals, so 48.85 shows as "48.850000",
        // or with a comma as the decimal separator in a French locale.
        String message = "Ajouter un point d'intérêt aux coordonnées :\n"
                + "  - Latitude : " +  String.format("%.6f", geolocalisation.getLatitude()) + "\n"
                + "  - Longitude : " + String.format("%.6f", geolocalisation.getLongitude());


        if (adresseGps != null) message += "\n  - Adresse : " +adresseGps;

        // The empty OK handler only creates the button; its real handler is set after show.
        builder.setTitle("Ajout de point d'intérêt")
                .setMessage(message).setCancelable(true).setIcon(R.drawable.ic_marker)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_poi, null);

        final EditText inputObs = (EditText) dialoglayout.findViewById(R.id.input);
        ImageButton voice = (ImageButton) dialoglayout.findViewById(R.id.toggleButton1);
        ProgressBar progress = (ProgressBar) dialoglayout.findViewById(R.id.progressBar1);
        new ReconnaissanceVoixUtils(activity, inputObs, voice, progress);
        builder.setView(dialoglayout);
        // The dialog is shown only while the activity is alive; otherwise nothing is shown and no
        // point is sent.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialogPoi = builder.create();
            dialogPoi.show();

            // AlertDialog buttons exist only after show(). Replacing the click listener lets the
            // handler dismiss the dialog itself and then send the point.
            dialogPoi.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialogPoi.dismiss();
                    // The URL carries the raw double values, for example lat=48.85, not the
                    // six-decimal display text, plus the time in epoch milliseconds. The note is
                    // trimmed and percent-encoded, so "porte ouverte " becomes "porte%20ouverte".
                    String url = Constants.WS_LOGIPOL.URL + "/gps/" + Constants.CODE_CLIENT + "/" + Constants.IMEI + "?";
                    url += "tracker=poi&lat=" + geolocalisation.getLatitude() + "&lon=" + geolocalisation.getLongitude()
                            + "&alt=" + geolocalisation.getAltitude() + "&t=" + new Date().getTime() + "&obs=" + Uri.encode(inputObs.getText().toString().trim());
                    // The request is sent with a null callback, and the success snackbar appears
                    // at once, without waiting for the server.
                    new TraceurGPSRequetes(activity, null).execute(url);
                    V5Toolkit.afficheTopSnackbar(activity, "Point d'intérêt ajouté", -1, R.color.colorPrimaryDark);
                }
            });
        }
    }

    /**
     * On each location update, while the service runs and the trace is non-empty, redraws the
     * whole stored trace. For points (48.1, 2.3) and (48.2, 2.4) it injects send([[48.1,
     * 2.3],[48.2, 2.4]],[48.2, 2.4]), where the second argument is the latest point.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        StringBuilder messageSvg = new StringBuilder();
        V5Toolkit.getTrace(activity);
        List<Geolocalisation> listeCoordonneesTrace = BlockData.listeCoordonneesTrace;
        if(V5Toolkit.isServiceTraceurRunning(activity) && V5Toolkit.getTailleListe(listeCoordonneesTrace) > 0) {

            messageSvg.append("[");

            String dernierePosition = null;

            for (int i = 0; i < listeCoordonneesTrace.size(); i++) {

                Geolocalisation geolocalisation = listeCoordonneesTrace.get(i);
                messageSvg.append("[").append(geolocalisation.getdLatitude()).append(", ").append(geolocalisation.getdLongitude()).append("]");
                // A comma goes between points only; the last point is also kept separately as
                // dernierePosition.
                if (i < listeCoordonneesTrace.size()-1) messageSvg.append(",");
                else dernierePosition = "[" + geolocalisation.getdLatitude() + ", " + geolocalisation.getdLongitude() + "]";
            }

            messageSvg.append("]");
            webView.loadUrl("javascript:send(" + messageSvg.toString() + "," + dernierePosition + ")");
            // The layers are redrawn after each trace update, which may also start a list
            // download.
            sendDonneesV5();

        }
    }

    /**
     * Requests any enabled layer whose list is empty (impound as step 4, patrol as step 2), then
     * draws whatever the lists hold right now. The downloaded data appears later, when the
     * callbacks call this method again with filled lists, so those calls do not download again.
     */
    private void sendDonneesV5() {
        GenereGeoJSON genereGeoJSON = new GenereGeoJSON();
        CallbackInterne callbackInterne = new CallbackInterne();
        if(afficheFichesFourriere && (ListesV5.listeFichesFourriere == null || ListesV5.listeFichesFourriere.size() <= 0)) {
            (Constants.WS_LOGIPOL).setCallback(callbackInterne, 4);
            (Constants.WS_LOGIPOL).getFichesFourriereEnlevees();
        }
        if(afficheFichesPatrouille && (ListesV5.listeFichePatrouille == null || ListesV5.listeFichePatrouille.size() <= 0)) {
            (Constants.WS_LOGIPOL).setCallback(callbackInterne, 2);
            (Constants.WS_LOGIPOL).getPatrouilles();
        }
        JSONObject geoJsonGlobal = genereGeoJSON.getGeoJSONGlobal(afficheFichesFourriere, afficheFichesPatrouille);
        // Nothing is injected when getGeoJSONGlobal returns null or an empty JSON text.
        if(geoJsonGlobal != null && !geoJsonGlobal.toString().equals("")) webView.loadUrl("javascript:sendDonneesV5(" + geoJsonGlobal.toString() + ")");
    }

    /**
     * Stops location updates and closes any open dialogs so that none is left attached to the
     * departing window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
        if(dialogPoi != null && dialogPoi.isShowing()) dialogPoi.dismiss();
        if(dialogJs != null && dialogJs.isShowing()) dialogJs.dismiss();
    }

    /**
     * Intentionally empty; onCreateView calls these directly, which therefore does nothing.
     */
    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Keeps bundled asset pages in the WebView and opens any other URL in an external app. It
     * always returns true, so the WebView never loads other URLs itself; with no app to handle a
     * URL, the exception is only logged.
     */
    public class GeoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Bundled pages stay inside this WebView; any other link opens in an external browser.
            if (url != null && url.startsWith("file:///android_asset/")) {
                view.loadUrl(url);
                return true;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs after each page load. It sends the zoom setting, then the full trace with send and
         * a single argument, which is [] when the service is stopped or the trace is empty, and
         * then asks the page to locate the device.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.loadUrl("javascript:updateZoomAuto(" + checkZoomAuto.isChecked() + ")");

            List<Geolocalisation> listeCoordonneesTrace = BlockData.listeCoordonneesTrace;
            StringBuilder messageSvg = new StringBuilder();
            messageSvg.append("[");
            if(V5Toolkit.isServiceTraceurRunning(activity) && V5Toolkit.getTailleListe(listeCoordonneesTrace) > 0) {
                for (int i = 0; i < listeCoordonneesTrace.size(); i++) {

                    Geolocalisation geolocalisation = listeCoordonneesTrace.get(i);
                    messageSvg.append("[").append(geolocalisation.getdLatitude()).append(", ").append(geolocalisation.getdLongitude()).append("]");
                    if (i < listeCoordonneesTrace.size()-1) messageSvg.append(",");
                }
            }
            messageSvg.append("]");

            webView.loadUrl("javascript:send("+messageSvg.toString()+")" );
            webView.loadUrl("javascript:locateMe()");

            checkZoomAuto.setEnabled(true);
            // setOnCheckedChangeListener replaces the previous listener, so repeated page loads do
            // not stack handlers. Each toggle updates the map and saves the preference.
            checkZoomAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    webView.loadUrl("javascript:updateZoomAuto(" + isChecked + ")");
                    SharedPreferencesUtil.setZoomAutoTraceur(activity, isChecked);
                }
            });
        }
    }

    public class GeoWebChromeClient extends WebChromeClient {

        /**
         * Grants geolocation to the requesting origin without remembering the choice, so the page
         * is granted again on its next request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        /**
         * Replaces the page's alert with a native dialog. result.confirm() is called at once, so
         * the script continues without waiting for OK, and returning true tells the WebView that
         * the alert was handled.
         */
        @SuppressWarnings("deprecation")
        @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            dialogJs = new AlertDialog.Builder(view.getContext())
                    .setTitle("Information")
                    .setIcon(ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_info))
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        dialog.dismiss();
                                    }
                                }
                            }).create();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialogJs.show();
            }

            result.confirm();
            return true;
        }

    }

    /**
     * Handles every web-service reply. Step 1 comes from WsProvisioning, steps 2 and 4 from
     * sendDonneesV5, and step 3 is requested by the step 4 handler itself.
     */
    private class CallbackInterne implements WSCallback {

        private final int STEP_GPS = 1;
        private final int STEP_GET_FICHE_PATROUILLE = 2;
        private final int STEP_GET_FICHES = 3;
        private final int STEP_GET_FICHES_ENLEVES = 4;

        @Override
        public void onResultWS(final int step, JSONObject response) {
            try {
                // Logs the reply indented by 3 spaces; a JSONException here is only printed and
                // does not stop the handling.
                Log.d("---------", "onResultWS: " + response.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Address lookup. When the reply has no "errors", optString yields "" for a missing
            // key, so a reply with only commune "Lyon" gives " Lyon"; on error, adresseGps keeps
            // its previous value.
            if(step == STEP_GPS) {

                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                if(!response.has("errors")) {
                    String adresse = response.optString("adresse");
                    String commune = response.optString("commune");
                    adresseGps = adresse;
                    adresseGps += " ";
                    adresseGps += commune;
                }

                // The dialog uses the location held when the reply arrives, not the one sent; the
                // flag is cleared in every case, so the dialog opens at most once per button
                // press.
                if (afficheDialogue) dialoguePOI(Constants.gps.getLocation());
                afficheDialogue = false;
            }

            // Patrol list: the static list is rebuilt from "patrouilles", and each entry's "otv"
            // items become Habitation objects tagged with the patrol's id.
            if (step == STEP_GET_FICHE_PATROUILLE) {

                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                if(!response.has("errors") && !response.has("error")) {

                    JSONArray jsonArrayPatrouille = response.optJSONArray("patrouilles");
                    if(jsonArrayPatrouille != null && jsonArrayPatrouille.length() > 0) {

                        ListesV5.listeFichePatrouille = new ArrayList<>();
                        FichePatrouille fichePatrouille = null;
                        for (int i = 0; i < jsonArrayPatrouille.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArrayPatrouille.getJSONObject(i);
                                fichePatrouille = new FichePatrouille(jsonObject);

                                List<Habitation> listeOtv = null;
                                JSONArray otv = jsonObject.optJSONArray("otv");

                                if (otv != null && otv.length() > 0) {
                                    listeOtv = new ArrayList<>();
                                    JSONObject jsonHabitation = null;
                                    for (int j = 0; j < otv.length(); j++) {
                                        jsonHabitation = otv.getJSONObject(j);
                                        listeOtv.add(new Habitation(jsonHabitation, fichePatrouille.getId()));
                                    }
                                }
                                else {
                                    // An empty or missing "otv" leaves the habitation list null
                                    // and only shows a notice.
                                    V5Toolkit.afficheTopSnackbar(activity, "Fiche OTV " + fichePatrouille.getNom() + " vide", 0, R.color.colorPrimaryDark );
                                }
                                fichePatrouille.setListeHabitations(listeOtv);
                                ListesV5.listeFichePatrouille.add(fichePatrouille);

                                // Saving and redrawing run once per parsed patrol, so the map
                                // grows as the list is filled; the whole received array is saved
                                // each time.
                                OperationsListes.saveListe(jsonArrayPatrouille, 0, "listePatrouillesV5");
                                sendDonneesV5();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge );
                            }

                        }
                    } else {
                        V5Toolkit.afficheTopSnackbar(activity, "Aucune fiche patrouille", -1, R.color.colorPrimaryDark);
                    }
                } else {
                    // An "errors" item with codeRetour "403" opens the login screen in
                    // reconnection mode. The alert is shown whichever code was received.
                    if (response.has("errors")) {
                        JSONArray jsonArray = response.optJSONArray("errors");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {

                                if (jsonObject.has("codeRetour") && jsonObject.optString("codeRetour").equals("403")) {
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    activity.startActivity(intent);
                                }

                            }
                        }

                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);

                    } else if (response.has("error")) {
                        // Error "100" opens the login screen, but only while the fragment is still
                        // attached.
                        if (response.optString("error").equals("100")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            if (isAdded()) {
                                startActivity(intent);
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", activity);
                    } else {
                        V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge );
                    }

                }
            }

            // Removed-impound list: the list is stored and saved with the day's timestamp when
            // non-empty, and the full impound list is then requested as step 3 on this same
            // callback, even when no removed records came back.
            if (step == STEP_GET_FICHES_ENLEVES) {
                if (!response.has("errors") && !response.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.setMessage("Enregistrement de la liste des fiches fourrières enlevées");
                    else
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement de la liste des fiches fourrières enlevées");

                    JSONArray jsonArray = response.optJSONArray("fichesFourriere");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        // When the array is empty or missing, the previous list of removed records
                        // is kept unchanged.
                        ListesV5.listeFichesFourriereEnleves = new ArrayList<>();
                        JSONObject jsonObject = null;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.optJSONObject(i);
                            ListesV5.listeFichesFourriereEnleves.add(new FicheFourriere(jsonObject));
                        }
                        OperationsListes.saveListe(jsonArray, Constants.tsDuJour, "listeFichesFourriereEnlevesV5");
                    }

                    // The shared client's callback is replaced before the next call, so the step 3
                    // reply reaches this instance.
                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_FICHES);
                    Constants.WS_LOGIPOL.getFichesFourriere();

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.setMessage("Téléchargement des fiches fourrière");
                    else
                        progressDialog = V5Toolkit.afficheProgressDialog(activity, "Téléchargement des fiches fourrière");
                } else {

                    // The progress dialog is closed inside the loop, so an empty "errors" array
                    // leaves it open under the alert.
                    if (response.has("errors")) {
                        JSONArray jsonArray = response.optJSONArray("errors");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {
                                if (jsonObject.has("codeRetour") && jsonObject.optString("codeRetour").equals("403")) {
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    activity.startActivity(intent);
                                }
                            }
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les fiches fourrières enlevées", activity);

                    } else if (response.has("error")) {
                        if (response.optString("error").equals("100")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            if (isAdded()) {
                                startActivity(intent);
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les fiches fourrières enlevées", activity);

                    } else {
                        V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge );
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            }

            // Full impound list: once it is stored and saved, sendDonneesV5 finds it non-empty and
            // draws the layer without another request.
            if (step == STEP_GET_FICHES) {

                if (!response.has("errors") && !response.has("error")) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // A new progress dialog replaces the one left from step 4 for the saving
                    // phase.
                    progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement des fiches fourrière");

                    JSONArray jsonArray = response.optJSONArray("fichesFourriere");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        ListesV5.listeFichesFourriere = new ArrayList<>();
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.optJSONObject(i);
                            ListesV5.listeFichesFourriere.add(new FicheFourriere(jsonObject));
                        }

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        OperationsListes.saveListe(jsonArray, Constants.tsDuJour, "listeFichesFourriereV5");
                        sendDonneesV5();
                    } else {
                        // An empty list shows a notice; the previous impound list stays in place.
                        V5Toolkit.afficheTopSnackbar(activity, "La liste de fiches fourrière est vide", 0, R.color.rouge);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    // The refresh flag is cleared and the progress dialog closed on every path
                    // that had no error.
                    Constants.rafraichirVehicules = false;
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } else {
                    // Error handling here follows the earlier steps: a 403 or error "100" leads to
                    // the login screen, any other failure shows a notice and closes the progress
                    // dialog.
                    if (response.has("errors")) {
                        JSONArray jsonArray = response.optJSONArray("errors");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject != null) {
                                if (jsonObject.has("codeRetour") && jsonObject.optString("codeRetour").equals("403")) {
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    activity.startActivity(intent);
                                }
                            }

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);

                    } else if (response.has("error")) {
                        if (response.optString("error").equals("100")) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            if (isAdded()) {
                                startActivity(intent);
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de connexion", "Impossible de charger les listes", activity);
                    } else {
                        V5Toolkit.afficheTopSnackbar(activity, "Erreur de connexion", -1, R.color.rouge);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            }
        }
    }
}
