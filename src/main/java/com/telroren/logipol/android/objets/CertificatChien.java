/*
 * Serializable dog certificate parsed from JSON, made up of a date, a type, a numeric notation and
 * a presence flag.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class CertificatChien implements Serializable {

    private int notation;
    private Date date;
    private String type;
    private boolean present;

    public CertificatChien(JSONObject o) {
        // date stays null when the key is absent or when the text fails to parse.
        if(o.has("date")) {
            try {
                this.date = Constants.DATE_TIME_FORMAT_JSON.parse(o.optString("date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        this.type = o.optString("type");
        // A missing or non-numeric notation becomes -1, and a missing present becomes false.
        this.notation = o.optInt("notation", -1);
        this.present = o.optBoolean("present");
    }

    public Date getDate() {
        return date;
    }

    public int getNotation() {
        return notation;
    }

    public String getType() {
        return type;
    }

    public boolean isPresent() {
        return present;
    }
}
