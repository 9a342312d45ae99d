/*
 * Hosts the mobile web front end in a portrait WebView and links it to the device. onCreate first
 * sets up the shared Constants and ConstantsUtil state. On a first run it opens the settings
 * screen, and it starts a version check whose result comes back through onUpdateVersion. It then
 * configures the WebView (error toasts, double-tap to home, JavaScript, the Logipol bridge, a
 * custom user agent) and loads the server's /mobile page. The options menu and a double tap drive
 * the same WebView, and camera results arriving in onActivityResult are handed to whatever
 * callback setCalback last stored.
 */
package com.telroren.logipol.android.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.util.CameraTelrorenCalback;
import com.telroren.logipol.android.util.CameraTelrorenInterface;
import com.telroren.logipol.android.util.CheckVersion;
import com.telroren.logipol.android.util.CheckVersionCallback;
import com.telroren.logipol.android.util.ConstantsUtil;
import com.telroren.logipol.android.util.MobileToolkit;

import java.lang.reflect.Method;

public class LogipolV5Mobile extends AppCompatActivity implements CameraTelrorenInterface, CheckVersionCallback
{
    /**
     * Version string appended to the user agent after "V:", so the server sees it on every
     * request.
     */
    String vApk = "1.00";
    final String TAG = "LOGIPOL_V5";
    WebView webViewLogipol;
    /**
     * Changed only by the permission result for READ_PHONE_STATE; stays false until a grant
     * arrives.
     */
    private boolean bPhoneStateOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final LogipolV5Mobile activity = this;

        setContentView(R.layout.activity_logipol_v5_mobile);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Constants must be initialised first because the next call reads its DIR_ROOT and
        // LOGIPOL_SERVER fields.
        Constants.init(this);

        ConstantsUtil.init(this,Constants.DIR_ROOT,Constants.LOGIPOL_SERVER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try
            {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // On a first run (DEJA_UTILISE false) the settings screen opens on top; ParametresActivity
        // sets the flag to true and saves it when its save button is pressed.
        if (!Constants.DEJA_UTILISE)
        {
            Intent intent = new Intent(getBaseContext(), ParametresActivity.class);

            // Needed because the start goes through the base context rather than through the
            // activity itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getBaseContext().startActivity(intent);
        }

        // This activity is passed as the CheckVersionCallback, so the outcome arrives in
        // onUpdateVersion; the last stored download ID is passed in as well.
        new CheckVersion(getBaseContext(),"LogipolV5",Constants.EN_DEV,Constants.SOFTWARE_DL,Constants.VERSION_V5_TELROREN,Constants.DIR_TEMP,this).execute();

        WebViewClient webViewClient = new WebViewClient() {
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // Any load error, for the page or one of its resources, shows as a short toast
                // with the WebView's description.
                Toast.makeText(activity, "Oh no! " + error.getDescription(), Toast.LENGTH_SHORT).show();

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        };

        webViewLogipol = findViewById(R.id.web_view);
        webViewLogipol.setWebViewClient( webViewClient);
        // true also clears the disk cache, so each launch fetches the pages from the server again.
        webViewLogipol.clearCache(true);


        // The listener acts only on double taps; because onDown returns false, the detector
        // reports the start of a gesture as unhandled.
        final GestureDetector gesturedetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
            public boolean onDown(MotionEvent e)
            {
                return false;
            }

            public boolean onDoubleTap(MotionEvent e)
            {
                Log.d("LOGIPOL_V5", "Double Tap event");
                // A double tap is a shortcut back to the start page, the same as the home menu
                // item.
                webViewLogipol.loadUrl(Constants.LOGIPOL_SERVER + "/mobile");

                return true;
            }
        });

        gesturedetector.setIsLongpressEnabled(true);

        webViewLogipol.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The detector's result is passed through, so events it does not consume (false)
                // still reach the WebView for scrolling and clicks, while a double tap is
                // consumed.
                return gesturedetector.onTouchEvent(event);
            }
        });

        // Fully transparent, so the layout behind shows until the page paints.
        webViewLogipol.setBackgroundColor(0x00000000);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webViewLogipol,true);
        webViewLogipol.getSettings().setJavaScriptEnabled(true);

        // The page reaches this object as window.Logipol and can call its @JavascriptInterface
        // methods; JavaScript is enabled on the line above so those calls can run.
        webViewLogipol.addJavascriptInterface(new WebAppInterface(this,webViewLogipol), "Logipol");

        // Gives, for example, "LogipolV5-APK (<getImei value>; Android <release>; <model>
        // Build/<build>) V:1.00". It is set before the first loadUrl so that the first request
        // already carries it.
        String sUserAgent = "LogipolV5-APK ("+ MobileToolkit.getImei(getBaseContext()) +"; Android " + Constants.ANDROID_RELEASE + "; " + MobileToolkit.getTelephoneModele() +" Build/"+Constants.ANDROID_BUILD+") V:" + vApk;

        webViewLogipol.getSettings().setUserAgentString(sUserAgent);
        webViewLogipol.loadUrl(Constants.LOGIPOL_SERVER + "/mobile");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG,"onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.menu_logipol_v5_mobile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Settings and About are consumed here but only logged; returning true skips the default
        // handling.
        if (id == R.id.action_settings)
        {
            Log.d(TAG,"onOptionsItemSelected() : Parametres");
            return true;
        }

        if (id == R.id.action_home)
        {
            webViewLogipol.loadUrl(Constants.LOGIPOL_SERVER + "/mobile");

            return true;
        }

        if (id == R.id.action_back)
        {
            // Steps back through the WebView's own page history, not the activity back stack.
            webViewLogipol.goBack();

            return true;
        }

        if (id == R.id.action_about)
        {
            Log.d(TAG,"onOptionsItemSelected() : About");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        Log.d(TAG,"request code = "+requestCode);
        Log.d(TAG,"permissions = "+permissions);
        Log.d(TAG,"grantResults = "+grantResults);
        // Only request code 200 is handled. permissions and grantResults are parallel arrays, so
        // index i in each refers to the same permission.
        if (requestCode == 200)
        {
            Log.d(TAG,"grantResults = "+grantResults.length);
            for (int i =0;i< permissions.length;i++)
            {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
                {
                    // A later result for the same permission overwrites the flag, so it reflects
                    // the most recent answer.
                    bPhoneStateOK = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    Log.d(TAG, "Permission téléphone = " + bPhoneStateOK);
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG,"onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG,"onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG,"onPause()");
        super.onPause();
    }

    /**
     * Receives the next camera result; each setCalback call replaces it, and it stays null if none
     * was set.
     */
    CameraTelrorenCalback cameraTelrorenCalback;

    @Override
    public void setCalback(CameraTelrorenCalback cameraTelrorenCalback)
    {
        this.cameraTelrorenCalback = cameraTelrorenCalback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG,"onActivityResult");
        // Request code 1 is the one WebAppInterface passes to prendrePhoto. Other codes and non-OK
        // results are ignored, so no callback fires for them.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Bundle bundle = data.getExtras();
                    // a camera writing to a file may return no extras
                    if (bundle != null)
                    {
                        int size = bundle.size();

                        // The extras are only listed in the log, to show what the camera returned.
                        for (String key : bundle.keySet())
                        {
                            Log.d(TAG,"  - " +key);
                        }
                        Bitmap photo = (Bitmap) bundle.get("data");
                    }

                }
                    // The callback fires on RESULT_OK even when no intent or extras came back;
                    // RemontePhoto, for one, reads the picture from the file it asked for.
                    if (cameraTelrorenCalback != null)
                    cameraTelrorenCalback.onPhoto();
                Log.d(TAG,"onActivityResult ok");
            }
        }
    }

    @Override
    public void onUpdateVersion(boolean isAvailable, long downloadID, String dir,int versionCode,int versionName, boolean estTelecharger)
    {
        // A finished download with no available version returns here (estTelecharger=true,
        // isAvailable=false) and leaves the stored download ID untouched. Every other combination
        // records downloadID and persists it, so the next CheckVersion call receives it.
        if ((estTelecharger) && (!isAvailable))
        {
            return;
        }

        Constants.SOFTWARE_DL = downloadID;
        Constants.savePreferences();

        Log.d(TAG,"------------> installation OK de "+dir);
    }
}
