package com.telroren.logipol.android.util.geoJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fonction utilitaire GEOJSON
*/
public class GeoJsonUtil {
	/**
	 * Returns null for a missing or unknown type, an empty collection, or other geometry types. A
	 * Feature must have a geometry object. The result is null-seeded and accumulated through
	 * union.
	 */
	public static Box getBox(JSONObject geoJson) throws JSONException{
		Box boxTotale = null;

		String type = geoJson.optString("type", null);
		if(type != null){
			if(type.equals("Feature")){
				JSONObject geometry = geoJson.optJSONObject("geometry");
				String geometryType = geometry.optString("type", null);
				if(geometryType != null){
					JSONArray coordonnees = geometry.optJSONArray("coordinates");
					if(geometryType.equals("Point")){
						boxTotale = getBoxPoint(coordonnees);
					} else if(geometryType.equals("Polygon")){
						for(int i = 0; i < coordonnees.length(); i++){
							// Every ring, holes included, is unioned.
							boxTotale = getBoxLine(coordonnees.getJSONArray(i)).union(boxTotale);
						}
					} else if(geometryType.equals("LineString")){
						boxTotale = getBoxLine(coordonnees).union(boxTotale);
					} else if(geometryType.equals("MultiPoint")){
						for(int i = 0; i < coordonnees.length(); i++){
							boxTotale = getBoxPoint(coordonnees.getJSONArray(i)).union(boxTotale);
						}
					}
				}
			} else if(type.equals("FeatureCollection")){
				JSONArray features = geoJson.optJSONArray("features");
				if(features != null){
					for(int i = 0; i < features.length(); i++){
						Box boxFeature = getBox(features.getJSONObject(i));
						if(boxFeature != null){
							boxTotale = boxFeature.union(boxTotale);
						}
					}
				}
			}
		}
		
		return boxTotale;
	}

	private static Box getBoxPoint(JSONArray coordonnees) throws JSONException{
		JSONObject jsonBox = new JSONObject();
		// GeoJSON positions are [longitude, latitude]. Here x is taken from index 1 and y from
		// index 0, so the box is latitude by longitude.
		jsonBox.put("xMin", coordonnees.optDouble(1, 0d));
		jsonBox.put("yMin", coordonnees.optDouble(0, 0d));
		jsonBox.put("xMax", coordonnees.optDouble(1, 0d));
		jsonBox.put("yMax", coordonnees.optDouble(0, 0d));
		return new Box(jsonBox);
	}
	private static Box getBoxLine(JSONArray coordonnees) throws JSONException{
		// These are start values. A line with no usable position gives an inverted box (xMin
		// 100000, xMax -100000), which union then ignores in favour of the other box.
		double xMin = 100000;
		double xMax = -100000;
		double yMin = 100000;
		double yMax = -100000;
		
		for(int i = 0; i < coordonnees.length(); i++){
			JSONArray coord = coordonnees.optJSONArray(i);
			double x = coord.optDouble(1, 0d);
			double y = coord.optDouble(0, 0d);
			// A coordinate of 0 is treated as missing, so any real position with a 0 coordinate is
			// excluded too.
			if(x != 0 && y != 0){
				if(x < xMin) xMin = x;
				if(x > xMax) xMax = x;
				if(y < yMin) yMin = y;
				if(y > yMax) yMax = y;
			}
		}

		JSONObject jsonBox = new JSONObject();
		jsonBox.put("xMin", xMin);
		jsonBox.put("yMin", yMin);
		jsonBox.put("xMax", xMax);
		jsonBox.put("yMax", yMax);
		return new Box(jsonBox);
	}

	/**
	 * Only Polygon features are tested; other geometries give false. A FeatureCollection is true
	 * when any feature contains the point.
	 */
	public static boolean estDedans(JSONObject geoJson, double x, double y) throws JSONException{
		String type = geoJson.optString("type", null);
		if(type != null){
			if(type.equals("Feature")){
				JSONObject geometry = geoJson.optJSONObject("geometry");
				String geometryType = geometry.optString("type", null);
				if(geometryType != null){
					if(geometryType.equals("Polygon")){
						JSONArray coordonnees = geometry.optJSONArray("coordinates");
						boolean ret = false;
						for(int i=0;i<coordonnees.length();i++){
							JSONArray coordonneesParcour = coordonnees.getJSONArray(i);
							Point[] points = new Point[coordonneesParcour.length()];
							for(int j=0; j < coordonneesParcour.length(); j++){
								JSONArray coord = coordonneesParcour.getJSONArray(j);
								// Unlike getBox, x is index 0 of each position here.
								points[j] = new Point(coord.getDouble(0), coord.getDouble(1));
							}
							// The first ring is the exterior; the following rings are holes.
							if(i == 0){
								ret = estDedans(points, x, y);
							} else if(ret && estDedans(points, x, y)){
								ret = false;
							}
						}
						return ret;
					}
				}
			} else if(type.equals("FeatureCollection")){
				JSONArray features = geoJson.optJSONArray("features");
				if(features != null){
					for(int i = 0; i < features.length(); i++){
						if(estDedans(features.getJSONObject(i), x, y)){
							return true;
						}
					}
					return false;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Le pointXY est-il dans le polygone ? (Ray casting)
	 * @param points Points of the polygon. 
	 * @param x X coord of the point to test.
	 * @param y Y coord of the point to test.
	 * @return true if the point is in the polygon.
	 */
	private static boolean estDedans(Point[] points, double x, double y)
	{
	    // Fewer than 3 vertices cannot enclose anything.
	    int n = points.length;
	    int i, j;
	    boolean result = false;
	    if(n < 3){
	    	return result;
	    }
	    Point p = new Point(x, y);
	    // The ray runs right from the point to x = 10000, so edges lying beyond that x are not
	    // counted.
	    Point p2 = new Point(10000, y);
	    for (i = 0; i < points.length; i++)
	    {
	        // j wraps to 0 so the last vertex connects back to the first.
	        j = (i + 1) % points.length;
	        // A point lying on a crossed edge is on the boundary and returns true directly, so
	        // boundary points count as inside.
	        if (doIntersect(points[i], points[j], p, p2)) {
	            // If the points are colinear
	            if (orientation(points[i], p, points[j]) == 0 && onSegment(points[i], p, points[j]))
	               return true;
	            // Each crossing flips the state, so an odd number of crossings means inside.
	            if ((points[i].y > y) != (points[j].y > y))
	                result = !result;
	        }
	        
	    }
	    return result;
	}
	
	
	/**
	 * Touching segments, including shared endpoints and colinear overlap, count as intersecting.
	 */
	private static boolean doIntersect(Point p1, Point q1, Point p2, Point q2){

	    // Find the four orientations needed for general and
	    // special cases
	    int o1 = orientation(p1, q1, p2);
	    int o2 = orientation(p1, q1, q2);
	    int o3 = orientation(p2, q2, p1);
	    int o4 = orientation(p2, q2, q1);

	    // General case
	    if (o1 != o2 && o3 != o4)
	        return true;

	    // Special Cases
	    // p1, q1 and p2 are colinear and p2 lies on segment p1q1
	    if (o1 == 0 && onSegment(p1, p2, q1)) return true;

	    // p1, q1 and p2 are colinear and q2 lies on segment p1q1
	    if (o2 == 0 && onSegment(p1, q2, q1)) return true;

	    // p2, q2 and p1 are colinear and p1 lies on segment p2q2
	    if (o3 == 0 && onSegment(p2, p1, q2)) return true;

	    // p2, q2 and q1 are colinear and q1 lies on segment p2q2
	    if (o4 == 0 && onSegment(p2, q1, q2)) return true;

	    return false; // Doesn't fall in any of the above cases
	}

	
	// Given three colinear points p, q, r, the function checks if
	// point q lies on line segment 'pr'
	private static boolean onSegment(Point p, Point q, Point r)
	{
	    // Bounds are inclusive, so the segment's endpoints count as on it. This is only meaningful
	    // when the points are colinear.
	    if (q.x <= Math.max(p.x, r.x) && q.x >= Math.min(p.x, r.x) &&
	        q.y <= Math.max(p.y, r.y) && q.y >= Math.min(p.y, r.y))
	       return true;

	    return false;
	}
	// To find orientation of ordered triplet (p, q, r).
	// The function returns following values
	// 0 --> p, q and r are colinear
	// 1 --> Clockwise
	// 2 --> Counterclockwise
	private static int orientation(Point p, Point q, Point r)
	{
	    // Sign of the cross product, compared exactly with no tolerance. For p(0,0), q(0,1),
	    // r(1,1): 1*1 - 0*0 = 1, which is clockwise.
	    double val = (q.y - p.y) * (r.x - q.x) -
	              (q.x - p.x) * (r.y - q.y);

	    if (val == 0) return 0;  // colinear

	    return (val > 0)? 1: 2; // clock or counterclock wise
	}
	 
}
