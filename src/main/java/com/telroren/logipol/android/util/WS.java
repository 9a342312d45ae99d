package com.telroren.logipol.android.util;

import android.content.Context;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Appel synchrone d'une commande du service logiciel : "action" et paramètres dans l'url, objet
 * éventuel en corps JSON. Le résultat est rendu dans un WSResponse (code 0 si pas d'erreur).
 */
public class WS
{
    Context context;
    String cle;
    String url;
    String action;
    int type;
    List<NameValuePair> lParam;
    long positionFile;
    JSONObject objet;

    public WS(Context context, String cle)
    {
        this.context = context;
        this.cle = cle;
    }

    /**
     * Reconstruit un appel sauvegardé (QueueElement)
     */
    public WS(Context context, String cle, String action, List<NameValuePair> lParam, long positionFile,
            JSONObject objet)
    {
        this(context, cle);
        this.action = action;
        this.lParam = lParam;
        this.positionFile = positionFile;
        this.objet = objet;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * type 1 : paramètres seuls, type 2 : envoi d'un objet (prioritaire dans WSQueue)
     */
    public void setCommande(String action, int type, List<NameValuePair> params)
    {
        this.action = action;
        this.type = type;
        this.lParam = params;
    }

    public void setObjet(JSONObject objet)
    {
        this.objet = objet;
    }

    /**
     * Appel hors du thread appelant (Android refuse le réseau sur le thread principal), dont on attend la réponse
     */
    public WSResponse execute()
    {
        FutureTask<WSResponse> appel = new FutureTask<>(this::appelServeur);
        new Thread(appel).start();
        try {
            return appel.get();
        } catch (Exception e) {
            WSResponse response = new WSResponse(cle);
            response.setStatus(100, e.toString());
            return response;
        }
    }

    public WSResponse appelServeur()
    {
        WSResponse response = new WSResponse(cle);
        AppelServeur appel = new AppelServeur(context);
        appel.setUrl(url);
        appel.addParametre("action", action);
        for (NameValuePair pair : lParam) {
            appel.addParametre(pair.getCle(), pair.getValeur());
        }
        appel.setObjet(objet);
        try {
            JSONObject retour = appel.execute();
            response.setObjet(retour);
            // AppelServeur encode ses échecs en {"error":100,"message":...}
            if (retour != null && retour.has("error")) {
                response.setStatus(retour.optInt("error", 100), retour.optString("message"));
            } else {
                response.setStatus(0, "OK");
            }
        } catch (Exception e) {
            response.setStatus(100, e.toString());
        }
        return response;
    }
}
