package com.telroren.logipol.android.util;

import org.json.JSONObject;

/**
 * Reçoit la réponse d'un appel serveur, sur le thread principal (voir WSBackground).
 */
public interface WSCallback
{
    void onResultWS(int cle, JSONObject result);
}
