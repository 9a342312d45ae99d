/*
 * Launch screen that checks each permission in PERMISSIONS and asks only for those not yet
 * granted. When none is missing it continues at once; otherwise it waits for the permission
 * answer. Either way demarre initializes ConstantsUtil with the client code and server, then opens
 * LoginActivity and closes itself.
 */
package com.telroren.logipol.android.util.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.ConstantsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Écran de lancement : demande les permissions que les autres écrans ne demandent pas (téléphone
 * pour l'IMEI, appareil photo, micro pour la dictée, stockage, notifications du traceur et des envois), initialise ConstantsUtil puis ouvre LoginActivity.
 */
public class Splash extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to tell this screen's request apart from any other.
     */
    private static final int REQUEST_PERMISSIONS = 200;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> manquantes = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                manquantes.add(permission);
            }
        }
        if (manquantes.isEmpty()) {
            demarre();
        } else {
            // One request covers all missing permissions, and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, manquantes.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are not read, so the app goes on whether the permissions were granted or
        // refused.
        if (requestCode == REQUEST_PERMISSIONS) {
            demarre();
        }
    }

    private void demarre() {
        ConstantsUtil.init(this, Constants.CODE_CLIENT, Constants.LOGIPOL_SERVER);
        startActivity(new Intent(this, LoginActivity.class));
        // Removes the splash from the back stack, so pressing Back from the login screen does not
        // return here.
        finish();
    }
}
