/*
 * Holds one server reply, made up of a key, a JSON body, and a numeric code with a status text.
 */
package com.telroren.logipol.android.util;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class WSResponse
{
    private String cle;
    private JSONObject objetRetour;
    /**
     * Stays 0 until setStatus runs.
     */
    private int code;
    private String status;
    
    public WSResponse(String cle)
    {
        this.cle = cle;
    }

    public String getCle()
    {
    	return cle;
    }

    public void setObjet(JSONObject objet)
    {
        this.objetRetour = objet;
    }
    
    public JSONObject getObjet()
    {
        return objetRetour;
    }

    public void setStatus(int code, String status)
    {
        this.code = code;
        this.status = status;
    }
    
    public int getCode()
    {
        return code;
    }
   
    /**
     * Returns "" instead of null so callers can use the status text directly.
     */
    public String getStatus()
    {
    	return status != null ? status : "";
    }
}
