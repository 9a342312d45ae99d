/*
 * Tests LogipolV5Mobile, an activity whose WebView loads the test server's /mobile page and
 * exposes a WebAppInterface to it as "Logipol". ouvre declares a camera feature and builds the
 * activity through setup. The tests fetch the page over HTTP and match each bridge name it calls
 * to an annotated method. They also call the bridge directly for the IMEI, GPS, toasts and
 * settings, feed camera results back and decode the PNG sent to the page, and check the version
 * comparison with the server. VERSION_V5_TELROREN is static and the last test changes it, so
 * remetLaVersion restores it after each test.
 */
package com.telroren.logipol.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telroren.logipol.android.AvecServeur;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The WebView screen: the server's page, its window.Logipol bridge, photos sent back to it, the version check. */
public class LogipolV5MobileTest extends AvecServeur {

    /**
     * Captured when the instance is built, before any test body runs; JUnit creates a new instance
     * for each test.
     */
    private final String version = Constants.VERSION_V5_TELROREN;

    @After
    public void remetLaVersion() {
        Constants.VERSION_V5_TELROREN = version;
    }

    private static LogipolV5Mobile ouvre() {
        // Set before building, since setup runs the activity's lifecycle straight away.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        return Robolectric.buildActivity(LogipolV5Mobile.class).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return Shadows.shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    @Test
    public void laPageDuServeurSeChargeAvecLePontQuElleAppelle() throws Exception {
        LogipolV5Mobile activity = ouvre();
        WebView webView = activity.findViewById(R.id.web_view);
        String url = web(activity).getLastLoadedUrl();
        // The WebView must have loaded the server's URL followed by /mobile.
        assertEquals(serveur.getUrl() + "/mobile", url);
        Object pont = web(activity).getJavascriptInterface("Logipol");
        assertTrue(pont instanceof WebAppInterface);

        // The page the server gives this terminal (known by the IMEI in the user agent) only calls bridge methods.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Uses the WebView's own user agent, so the fetched page is the one the WebView gets.
        c.setRequestProperty("User-Agent", webView.getSettings().getUserAgentString());
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Police municipale de Saint-Aubin-sur-Loire") && page.contains("window.Logipol"));
        // Finds each pont('name' in the page. A name followed directly by "," is looked up as a
        // method taking one String, and any other as a method with no arguments.
        Matcher m = Pattern.compile("pont\\('(\\w+)'").matcher(page);
        int n = 0;
        for (; m.find(); n++) {
            boolean avecArgument = page.contains("pont('" + m.group(1) + "',");
            // getMethod throws if no public method has that signature; otherwise the method must
            // carry the JavascriptInterface annotation.
            assertNotNull(m.group(1), WebAppInterface.class.getMethod(m.group(1), avecArgument ? new Class[]{String.class} : new Class[0])
                    .getAnnotation(JavascriptInterface.class));
        }
        // Counts every match, repeated names included, so 5 is the number of pont calls in the
        // page.
        assertEquals(5, n);
    }

    @Test
    public void lePontRepondALaPage() throws Exception {
        // GPS is enabled before opening, yet with no position set, callGPS still reports
        // disponible false.
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LogipolV5Mobile activity = ouvre();
        WebAppInterface pont = (WebAppInterface) web(activity).getJavascriptInterface("Logipol");
        // Removes the settings intent, so the later read sees only what the bridge starts.
        Shadows.shadowOf(activity).getNextStartedActivity(); // first use: the settings

        assertEquals(IMEI, pont.getIMEI());
        assertEquals(false, new JSONObject(pont.callGPS()).getBoolean("disponible"));
        // Sets latitude, longitude and altitude; the answer must return the latitude and the
        // altitude 110.
        positionGps(47.9, 1.9, 110);
        JSONObject gps = new JSONObject(pont.callGPS());
        assertTrue(gps.getBoolean("disponible"));
        assertEquals(47.9, gps.getDouble("latitude"), 1e-9);
        assertEquals(110, gps.getDouble("altitude"), 1e-9);

        pont.showToast("Photo reçue");
        assertEquals("Photo reçue", ShadowToast.getTextOfLatestToast());
        pont.ouvrePageParametres();
        assertEquals(ParametresActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laPhotoPriseRevientALaPageReduiteEtRienSiAnnulee() throws Exception {
        LogipolV5Mobile activity = ouvre();
        ((WebAppInterface) web(activity).getJavascriptInterface("Logipol")).prendrePhotoAndroid("otv7");

        // Takes the camera intent the bridge started; its EXTRA_OUTPUT Uri names the file the
        // camera app writes.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        File fichier = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Constants.DIR_TEMP, "photo.png"), fichier);
        // Cancelled in the camera app: the page gets nothing.
        Shadows.shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // Null means no JavaScript has been evaluated since opening, so a cancelled shot sends
        // nothing to the page.
        assertNull(web(activity).getLastEvaluatedJavascript());
        // The camera app writes a 2000x3000 picture there.
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            // Writes a 2000 by 3000 PNG to the expected path before RESULT_OK is delivered, since
            // the picture sent to the page comes from that file.
            Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result intent is empty, so the picture can only come from the file.
        Shadows.shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        String js = web(activity).getLastEvaluatedJavascript();
        // The script calls sendPhoto with the id given to prendrePhotoAndroid and a PNG data URL
        // in single quotes, and ends with ');'.
        String debut = "sendPhoto(\"otv7\",'data:image/png;base64,";
        assertTrue(js.substring(0, 60), js.startsWith(debut) && js.endsWith("');"));
        // Keeps the base64 between the prefix and the last three characters before decoding.
        byte[] png = Base64.decode(js.substring(debut.length(), js.length() - 3).replace("<cr>", ""), Base64.DEFAULT);
        Bitmap recu = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The longer side comes back at 1280 and the ratio is kept: 2000 × 1280 / 3000 = 853.3,
        // which is truncated to 853.
        assertEquals(853, recu.getWidth());
        assertEquals(1280, recu.getHeight());
    }

    @Test
    public void laVersionAJourEstRetenueEtUneAncienneEstMiseAJour() throws Exception {
        // The server's version, as its data holds it, is the value the check must store.
        int versionServeur = serveur.getDonnees().getJSONObject("logiciel").getInt("version");
        // Zero differs from the server's version, so completing the check is visible in
        // Constants.SOFTWARE_DL.
        Constants.SOFTWARE_DL = 0;
        LogipolV5Mobile activity = ouvre();
        attend("vérification de version", () -> Constants.SOFTWARE_DL == versionServeur);
        Shadows.shadowOf(activity).getNextStartedActivity(); // first use: the settings
        // An up-to-date version starts nothing beyond the settings intent, so there is no
        // installer.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());

        // An older installed version downloads the server's APK and opens the installer.
        Constants.VERSION_V5_TELROREN = "1.0.0.230700";
        Constants.SOFTWARE_DL = 0;
        // Saved too, as the activity reloads it from the settings file.
        Constants.savePreferences();
        LogipolV5Mobile ancienne = ouvre();
        attend("mise à jour", () -> Constants.SOFTWARE_DL == versionServeur);
        // The installer intent opens the APK through a content Uri under the app's provider
        // authority, with the package-archive MIME type.
        Intent installe = Shadows.shadowOf(ancienne).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installe.getAction());
        assertEquals("application/vnd.android.package-archive", installe.getType());
        assertEquals("com.telroren.logipol.mobile.provider", installe.getData().getAuthority());
        // The downloaded APK must exist in DIR_TEMP and be non-empty.
        assertTrue(new File(Constants.DIR_TEMP, "LogipolV5.apk").length() > 0);
    }
}
