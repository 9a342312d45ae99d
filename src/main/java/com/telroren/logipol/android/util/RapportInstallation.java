/*
 * Builds a JSON report of the terminal's installation each time getRapport is called. It holds the
 * application and version, device identifiers, Android version details, the root directory and the
 * feature flags kept in Constants, plus whether the network is reachable at that moment.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import com.telroren.logipol.android.mobile.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rapport d'installation du terminal, envoyé au support par WSServiceLogipol.uploadConfig
 */
public class RapportInstallation
{
    private Context context;

    public RapportInstallation(Context context)
    {
        this.context = context;
    }

    public JSONObject getRapport()
    {
        // A put that fails is logged, and the fields added before it are still returned, so the
        // report may be partial but is never null.
        JSONObject rapport = new JSONObject();
        try {
            rapport.put("application", Constants.SOFTWARE_NAME);
            rapport.put("version", Constants.VERSION_V5_TELROREN);
            rapport.put("imei", Constants.IMEI);
            rapport.put("androidId", Constants.ANDROID_ID);
            rapport.put("termId", Constants.ID_TERM);
            rapport.put("codeClient", Constants.CODE_CLIENT);
            rapport.put("modele", Constants.TERMINAL_MODEL);
            rapport.put("androidVersion", Constants.ANDROID_VERSION);
            rapport.put("androidRelease", Constants.ANDROID_RELEASE);
            rapport.put("androidBuild", Constants.ANDROID_BUILD);
            rapport.put("repertoire", Constants.DIR_ROOT);
            rapport.put("enDev", Constants.EN_DEV);
            rapport.put("peutSeConnecter", Constants.PEUT_SE_CONNECTER);
            rapport.put("majAuto", Constants.MAJ_AUTO);
            rapport.put("peutEcrire", Constants.CAN_WRITE);
            rapport.put("photo", Constants.PHOTO_DISPONIBLE);
            // Unlike the other fields, this is read live from the connectivity state rather than
            // from Constants.
            rapport.put("reseau", Connectivity.isConnected(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rapport;
    }
}
