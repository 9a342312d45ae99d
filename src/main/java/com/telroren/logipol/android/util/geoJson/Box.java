/*
 * An axis-aligned rectangle of min/max doubles, read from and written to JSON under xMin, yMin,
 * xMax, yMax.
 */
package com.telroren.logipol.android.util.geoJson;

import org.json.JSONException;
import org.json.JSONObject;

public class Box {
	double xMin;
	double yMin;
	double xMax;
	double yMax;
	
	public Box(){
		super();
	}
	
	public Box(JSONObject json){
		super();
		// Missing keys become 0.
		xMin = json.optDouble("xMin", 0d);
		yMin = json.optDouble("yMin", 0d);
		xMax = json.optDouble("xMax", 0d);
		yMax = json.optDouble("yMax", 0d);
	}
	

	/**
	 * A null argument returns this box itself. Otherwise a new box is returned. For example,
	 * (0,0)-(2,2) union (1,-1)-(3,1) gives (0,-1)-(3,2).
	 */
	public Box union(Box autre){
		if(autre == null){
			return this;
		}

		Box resultat = new Box();
		resultat.xMax = Math.max(xMax, autre.xMax);
		resultat.yMax = Math.max(yMax, autre.yMax);
		resultat.xMin = Math.min(xMin, autre.xMin);
		resultat.yMin = Math.min(yMin, autre.yMin);
		return resultat;
	}


	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("xMin", xMin);
		json.put("yMin", yMin);
		json.put("xMax", xMax);
		json.put("yMax", yMax);
		return json;
	}
	
	@Override
	public String toString() {
		try {
			return toJson().toString(3);
		} catch (JSONException e) {
			// JSON number errors are rethrown unchecked, since toString cannot throw.
			throw new RuntimeException(e);
		}
	}
}
