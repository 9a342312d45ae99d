package com.telroren.logipol.android.util.geoJson;

/** Point (x, y) utilisé par GeoJsonUtil
*/
public class Point {
	public double x;
	public double y;

	public Point(double x, double y){
		super();
		this.x = x;
		this.y = y;
	}
}
