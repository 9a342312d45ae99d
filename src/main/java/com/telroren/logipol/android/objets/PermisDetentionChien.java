/*
 * Holds a dog-keeping permit read from JSON, or built from just a type and a suspension value.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.MobileToolkit;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class PermisDetentionChien implements Serializable {

	private Date date;
	private String arrete;
	private String type;
	private String suspendu;

	public PermisDetentionChien(JSONObject json) {
		super();
		// The date is parsed only when the key exists. A parse failure leaves it null and prints
		// the error.
		if (json.has("date")) {
			try {
				this.date = Constants.DATE_TIME_FORMAT_JSON
						.parse(json.optString("date"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		this.arrete = json.optString("arrete", "");
		this.type = json.optString("type", "");
		// Has three states: "" when the key is absent, otherwise the text MobileToolkit.bool2str
		// gives for the boolean value.
		this.suspendu = json.has("suspendu")
				? MobileToolkit.bool2str(json.optBoolean("suspendu"))
				: "";
	}

	/**
	 * Leaves date and arrete null, unlike the JSON constructor, which defaults arrete to "".
	 */
	public PermisDetentionChien(String type, String suspendu) {
		this.type = type;
		this.suspendu = suspendu;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * @return the arrete
	 */
	public String getArrete() {
		return this.arrete;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	public String getSuspendu() {
		return this.suspendu;
	}

}
