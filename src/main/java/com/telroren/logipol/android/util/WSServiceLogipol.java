/*
 * Builds calls to the "/software" endpoint on a separate base address, on top of WS. Each method
 * packs its arguments into a NameValuePair list and passes a command name with it to setCommande.
 * test and checkUpdate pass 1 as the second argument. The upload methods pass 2 and attach their
 * JSON via setObjet before calling setCommande.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WSServiceLogipol extends WS
{

    /**
     * Static and public, so a change affects only instances created afterwards, because each
     * constructor appends "/software" at creation time.
     */
    public static String URL = System.getProperty("logipol.url.software", "https://provisioning.example");

    public WSServiceLogipol(Context context, String cle)
    {
        super(context, cle);
        setUrl(URL+"/software");
    }

    public WSServiceLogipol(Context context, String cle, String action, List<NameValuePair> lParam,
            long positionFile, JSONObject objet)
    {
        // The full constructor forwards all of its state to WS, then still overrides the URL.
        super(context, cle, action, lParam, positionFile, objet);
        setUrl(URL+"/software");
    }

    
    public void test(String applicationName)
    {
    	List<NameValuePair> lParam = new ArrayList<NameValuePair>();
    	// Identifies the device by the IMEI and Android id held in ConstantsUtil, plus the
    	// application name.
    	lParam.add(new NameValuePair("imei", ConstantsUtil.IMEI));
    	lParam.add(new NameValuePair("termId", ConstantsUtil.ANDROID_ID));
    	lParam.add(new NameValuePair("applicationName", applicationName));
    	this.setCommande("testService", 1, lParam);
    }
    
    public void checkUpdate(long tsVersion, int numVersion, String apk, boolean dev)
    {
    	List<NameValuePair> lParam = new ArrayList<NameValuePair>();
    	// The long, int and boolean values are passed to NameValuePair as they are.
    	lParam.add(new NameValuePair("tsVersion", tsVersion));
    	lParam.add(new NameValuePair("numVersion", numVersion));
    	lParam.add(new NameValuePair("apk", apk));
    	lParam.add(new NameValuePair("dev", dev));
    	this.setCommande("checkUpdate", 1, lParam);
    }


    public void uploadConfig(int maxId, JSONObject objet)
    {
        List<NameValuePair> lParam = new ArrayList<NameValuePair>();
        // maxId is sent as the "version" parameter, and the configuration itself goes in the body.
        lParam.add(new NameValuePair("version", maxId));
        this.setObjet(objet);
        this.setCommande("uploadConfig", 2, lParam);
    }

    public void uploadLog(JSONObject lignesLog)
    {
    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        this.setObjet(lignesLog);
        // The parameter list is empty; the log lines travel only in the body.
        this.setCommande("uploadLogs", 2, params);
    }

    public void uploadCtrlImpossible(JSONObject ctrlImpossible)
    {
    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        this.setObjet(ctrlImpossible);
        this.setCommande("uploadCtrlImpossible", 2, params);
    }

    public void uploadSonde(JSONObject sonde) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        this.setObjet(sonde);
        this.setCommande("uploadSonde", 2, params);
    }
}
