package com.telroren.logipol.android.util;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exécute un AppelServeur en tâche de fond et remet la réponse à son callback sur le thread
 * principal.
 */
public class WSBackground extends AsyncTask<Void, Void, JSONObject>
{
    private AppelServeur appelServeur;

    public WSBackground(AppelServeur appelServeur)
    {
        this.appelServeur = appelServeur;
    }

    @Override
    protected JSONObject doInBackground(Void... voids)
    {
        try {
            return appelServeur.execute();
        } catch (Exception e) {
            // Même forme que les erreurs encodées par AppelServeur
            JSONObject json = new JSONObject();
            try {
                json.put("error", 100);
                json.put("message", e.toString());
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return json;
        }
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        if (appelServeur.getCallback() != null) {
            appelServeur.getCallback().onResultWS(appelServeur.getCleCallback(), json);
        }
    }
}
