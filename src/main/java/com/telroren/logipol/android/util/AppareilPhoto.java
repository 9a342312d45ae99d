package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Prise de photo par l'application appareil photo du terminal. La photo est écrite dans le
 * fichier ou l'Uri donné, et le résultat revient à l'activité avec le code 1
 * (REQUEST_IMAGE_CAPTURE) sauf code précisé.
 */
public class AppareilPhoto {

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private Activity activity;

    public AppareilPhoto(Activity activity) {
        this.activity = activity;
    }

    /**
     * Le terminal a-t-il un appareil photo (avant ou arrière)
     */
    public boolean estDisponible() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Depuis Android Q : Uri d'un FileProvider, que l'appareil photo a le droit d'écrire.
     */
    public void prendrePhoto(Uri uri, Activity activite) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activite.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Avant Android Q : Uri file:// (l'application désactive le contrôle StrictMode de ces Uri).
     */
    public void prendrePhoto(String path, Activity activite) {
        prendrePhoto(Uri.fromFile(new File(path)), activite);
    }

    /**
     * Pour l'activité qui a créé l'objet, qui doit implémenter CameraTelrorenInterface : calback
     * y est enregistré, et elle l'appelle (onPhoto) en recevant requestCode.
     */
    public void prendrePhoto(String path, CameraTelrorenCalback calback, int requestCode) {
        ((CameraTelrorenInterface) activity).setCalback(calback);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, requestCode);
    }
}
