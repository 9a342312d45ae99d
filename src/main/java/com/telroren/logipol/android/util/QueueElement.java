/*
 * Stores a WS call in serializable form for WSQueue and rebuilds it later. The constructor copies
 * the call's key, action, type and queue position. It turns each parameter into a {key, value}
 * string pair and keeps the JSON body as text. getRunner reverses this with the Context it is
 * given and returns a WSServiceLogipol.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appel WS sauvegardé dans WSQueue. Ni le Context ni le JSONObject ne sont sérialisables :
 * l'objet est gardé en texte et le Context est fourni à getRunner.
 */
public class QueueElement implements Serializable
{
    /**
     * Saved elements are read back only while this value matches, so changing it makes earlier
     * serialized ones fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String cle;
    private String action;
    private int type;
    private ArrayList<String[]> lParam = new ArrayList<String[]>();
    private long positionFile;
    private String objet;

    public QueueElement(WS ws)
    {
        this.cle = ws.cle;
        this.action = ws.action;
        this.type = ws.type;
        // The WS must already hold its parameter list, set by setCommande or the rebuilding
        // constructor; a null list throws here.
        for (NameValuePair pair : ws.lParam) {
            lParam.add(new String[] { pair.getCle(), pair.getValeur() });
        }
        this.positionFile = ws.positionFile;
        if (ws.objet != null) this.objet = ws.objet.toString();
    }

    public int getType()
    {
        return type;
    }

    public String getAction()
    {
        return action;
    }

    public WS getRunner(Context context)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String[] pair : lParam) {
            params.add(new NameValuePair(pair[0], pair[1]));
        }
        JSONObject json = null;
        try {
            // Text that cannot be parsed is logged and leaves json null, so the call is rebuilt
            // without a body.
            if (objet != null) json = new JSONObject(objet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new WSServiceLogipol(context, cle, action, params, positionFile, json);
    }

    @Override
    public String toString()
    {
        return cle + " / " + action + " (type " + type + ", " + lParam.size() + " paramètre(s), position " + positionFile + ")";
    }
}
