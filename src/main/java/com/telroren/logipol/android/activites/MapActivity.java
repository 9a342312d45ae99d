package com.telroren.logipol.android.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.MapJavascriptInterface;
import com.telroren.logipol.mobile.R;

/**
 * Carte des fiches véhicule ou habitation reçues en GeoJSON (extra "geoJSON", produit par
 * GenereGeoJSON). La page map.html dessine les éléments ; un clic ouvre la fiche par
 * MapJavascriptInterface.
 */
public class MapActivity extends BaseActivityV5 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        final String geoJSON = getIntent().getStringExtra("geoJSON");

        WebView webView = findViewById(R.id.webview_map);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "JSInterface" is the one the page script calls.
        webView.addJavascriptInterface(new MapJavascriptInterface(this), "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bundled pages stay inside this WebView; any other link opens in an external browser.
                if (url != null && url.startsWith("file:///android_asset/")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // afficheGeoJSON only exists once the page has loaded; the GeoJSON is a JS object literal.
                view.evaluateJavascript("afficheGeoJSON(" + geoJSON + ")", null);
            }
        });
        webView.loadUrl("file:///android_asset/map.html");
    }
}
