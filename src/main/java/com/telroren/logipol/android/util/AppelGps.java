/*
 * Builds a JSON snapshot of the shared Constants.gps position, with latitude, longitude and
 * altitude when it is available, or only "disponible": false otherwise; a JSONException is printed
 * and the keys filled so far are returned.
 */
package com.telroren.logipol.android.util;

import com.telroren.logipol.android.mobile.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AppelGps {
    public static JSONObject callGPS()  {
        JSONObject reponse = new JSONObject();

        try {
            //status GPS
            if (Constants.gps.estDisponible() == true) {
                reponse.put("latitude",Constants.gps.getLatitude());
                reponse.put("longitude",Constants.gps.getLongitude());
                reponse.put("altitude",Constants.gps.getAltitude());
            } else {
                reponse.put("disponible",false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reponse;
    }
}
