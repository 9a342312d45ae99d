/*
 * Builds GeoJSON FeatureCollection objects of Point features for two record types, Habitation
 * entries and FicheFourriere vehicle records. Each feature carries an objetType marker, the locate
 * flag, and the properties name, popupContent and idFiche. The setter methods drop records whose
 * position is null or has a NaN coordinate and append the rest to instance lists, which
 * getGeoJSONHabitations and getGeoJSONFichesFourriere then serialize. getGeoJSONGlobal ignores the
 * instance lists and reads the shared static lists in ListesV5, filtering with
 * isLocalisationValide instead. Calling any single-record setter switches locate on for every
 * feature the instance emits afterwards, including those added from lists.
 */
package com.telroren.logipol.android.util;

import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Habitation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenereGeoJSON
{
	private List<Habitation> 		listeHabitations 		= new ArrayList<Habitation>();
	private List<FicheFourriere> 	listeFichesFourriere 	= new ArrayList<FicheFourriere>();
	
	/**
	 * Only the single-record setters set this, and nothing resets it. It is written into every
	 * feature's "locate" field, so one single-record call marks the whole output.
	 */
	private boolean locate = false;
		
	/**
	 * Appends rather than replaces, so repeated calls accumulate. A record with a missing or NaN
	 * longitude or latitude is skipped silently.
	 */
	public void setListeFichesFourriere (List<FicheFourriere> listeFiches)
	{
		for (FicheFourriere ficheFourriere : listeFiches )
		{
			Geolocalisation geoloc = ficheFourriere.getLocalisation ();
			if(geoloc == null || Double.isNaN(geoloc.getdLongitude()) || Double.isNaN(geoloc.getdLatitude()))
				continue;
			
			listeFichesFourriere.add(ficheFourriere);
		}
	}

	/**
	 * locate is switched on even when the record is rejected for lacking a position.
	 */
	public void setListeFichesFourriere (FicheFourriere ficheFourriere)
	{
		Geolocalisation geoloc = ficheFourriere.getLocalisation ();
		if(geoloc != null && !Double.isNaN(geoloc.getdLongitude()) && !Double.isNaN(geoloc.getdLatitude()))
		{
			listeFichesFourriere.add(ficheFourriere);
		}
		locate = true;
	}


	/**
	 * Same filter and append behaviour as the vehicle list setter.
	 */
	public void setListeHabitations (List<Habitation> listeHabitations)
	{
		for (Habitation habitation : listeHabitations )
		{
			Geolocalisation geoloc = habitation.getGeolocalisation ();
			if(geoloc == null || Double.isNaN(geoloc.getdLongitude()) || Double.isNaN(geoloc.getdLatitude()))
				continue;
			
			this.listeHabitations.add(habitation);
		}
	}

	public void setListeHabitations (Habitation habitation)
	{
		Geolocalisation geoloc = habitation.getGeolocalisation ();
		if(geoloc != null && !Double.isNaN(geoloc.getdLongitude()) && !Double.isNaN(geoloc.getdLatitude()))
		{
			this.listeHabitations.add(habitation);
		}
		locate = true;
	}

	
	/**
	 * Returns null when no habitation passed the filter. On a JSONException the stack trace is
	 * printed and the partly built collection is returned.
	 */
	public JSONObject getGeoJSONHabitations ()
	{
		if(listeHabitations == null || listeHabitations.size() == 0)
			return null;
		
		JSONObject jso = new JSONObject ();
		try
		{
			jso.put("type", "FeatureCollection");

			JSONArray jsoaFeatures = new JSONArray();
			jso.put("features", jsoaFeatures);

			Habitation habitation;
			for( Iterator<Habitation> iter = listeHabitations.iterator(); iter.hasNext(); )
			{
				habitation = iter.next();
				JSONObject jsoFeature = new JSONObject();
				// The feature is added to the array before it is filled. The array holds the same
				// object, so the puts that follow still appear in the output.
				jsoaFeatures.put(jsoFeature);
				jsoFeature.put("type", "Feature");
				jsoFeature.put("objetType", (habitation.getDatePassage() == null) ? "_OTV_NON_VUE_" :  "_OTV_VUE_");
				
				jsoFeature.put("locate", locate);
				
				JSONObject jsoProperties = new JSONObject();
				jsoFeature.put("properties", jsoProperties);
				jsoProperties.put("name", habitation.getNom());
				jsoProperties.put("popupContent", habitation.getAdresse());
				jsoProperties.put("idFiche", habitation.getId());
				
                JSONObject jsoGeometry = new JSONObject();
                jsoFeature.put("geometry", jsoGeometry);
                
                jsoGeometry.put("type", "Point");

                JSONArray jsoaCoordinates = new JSONArray();
                jsoGeometry.put("coordinates", jsoaCoordinates);
                
                // GeoJSON orders a position as longitude then latitude, so a point at latitude
                // 48.85, longitude 2.35 is written [2.35, 48.85].
                jsoaCoordinates.put(habitation.getGeolocalisation().getdLongitude());
                jsoaCoordinates.put(habitation.getGeolocalisation().getdLatitude());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return(jso);
	}

	public JSONObject getGeoJSONFichesFourriere ()
	{
		if(listeFichesFourriere == null || listeFichesFourriere.size() == 0)
			return null;
		
		JSONObject jso = new JSONObject ();
		try
		{
			jso.put("type", "FeatureCollection");

			JSONArray jsoaFeatures = new JSONArray();
			jso.put("features", jsoaFeatures);

			FicheFourriere ficheFourriere;
			for( Iterator<FicheFourriere> iter = listeFichesFourriere.iterator(); iter.hasNext(); )
			{
				ficheFourriere = iter.next();
				JSONObject jsoFeature = new JSONObject();
				jsoaFeatures.put(jsoFeature);
				jsoFeature.put("type", "Feature");
				jsoFeature.put("objetType", (ficheFourriere.isAbusif()) ? "_VEHICULE_ABUSIF_" :  "VEHICULE_NON_ABUSIF_");
				jsoFeature.put("locate", locate);
				
				JSONObject jsoProperties = new JSONObject();
				jsoFeature.put("properties", jsoProperties);
				// getVehicule() here and getAdresse() below are dereferenced, so both must be
				// non-null or the loop throws.
				jsoProperties.put("name", ficheFourriere.getIdentifiant () + " - " + ficheFourriere.getVehicule().getImmatriculation());
				jsoProperties.put("popupContent", ficheFourriere.getAdresse ().toString());
				jsoProperties.put("idFiche", ficheFourriere.getId());
				
                JSONObject jsoGeometry = new JSONObject();
                jsoFeature.put("geometry", jsoGeometry);
                
                jsoGeometry.put("type", "Point");

                JSONArray jsoaCoordinates = new JSONArray();
                jsoGeometry.put("coordinates", jsoaCoordinates);
                
                jsoaCoordinates.put ( ficheFourriere.getLocalisation ().getdLongitude () );
                jsoaCoordinates.put ( ficheFourriere.getLocalisation ().getdLatitude () );
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return(jso);
	}
	

	/**
	 * Returns null only when both static lists are null or empty. Otherwise it returns a
	 * collection, with an empty features array when both flags are false or no record has a valid
	 * position. Habitations are listed first, then vehicles.
	 */
	public JSONObject getGeoJSONGlobal (boolean bAvecVehicules, boolean bAvecHabitations)
	{
		if((ListesV5.listeFichesFourriere == null || ListesV5.listeFichesFourriere.size() == 0) &&
		   (ListesV5.listeFichePatrouille == null || ListesV5.listeFichePatrouille.size() == 0))
			return null;
		
		// Habitations are gathered from every non-null patrol record whether or not
		// bAvecHabitations is set. A habitation present in several patrols is emitted once per
		// patrol.
		List<Habitation> listeHabitations = new ArrayList<Habitation>();
		if(ListesV5.listeFichePatrouille != null && ListesV5.listeFichePatrouille.size() > 0)
		{
			for(FichePatrouille fiche : ListesV5.listeFichePatrouille)
			{
				if(fiche != null)
				{
					if(fiche.getListeHabitations() != null && fiche.getListeHabitations().size() > 0)
					{
						listeHabitations.addAll(fiche.getListeHabitations());
					}
				}
			}
		}
		JSONObject jso = new JSONObject ();
		try
		{
			jso.put("type", "FeatureCollection");

			JSONArray jsoaFeatures = new JSONArray();
			jso.put("features", jsoaFeatures);

			if(bAvecHabitations)
			{
				Habitation habitation;
				for( Iterator<Habitation> iter = listeHabitations.iterator(); iter.hasNext(); )
				{
					habitation = iter.next();
					
					// Filters with isLocalisationValide rather than the null and NaN test the
					// setters apply.
					if(!habitation.isLocalisationValide())
						continue;
					
					JSONObject jsoFeature = new JSONObject();
					jsoaFeatures.put(jsoFeature);
					jsoFeature.put("type", "Feature");
					jsoFeature.put("objetType", (habitation.getDatePassage() == null) ? "_OTV_NON_VUE_" :  "_OTV_VUE_");
					
					// Uses this instance's locate flag even though the records come from ListesV5.
					jsoFeature.put("locate", locate);

					JSONObject jsoProperties = new JSONObject();
					jsoFeature.put("properties", jsoProperties);
					jsoProperties.put("name", habitation.getNom());
					jsoProperties.put("popupContent", habitation.getAdresse());
					jsoProperties.put("idFiche", habitation.getId());

					JSONObject jsoGeometry = new JSONObject();
					jsoFeature.put("geometry", jsoGeometry);

					jsoGeometry.put("type", "Point");

					JSONArray jsoaCoordinates = new JSONArray();
					jsoGeometry.put("coordinates", jsoaCoordinates);

					jsoaCoordinates.put(habitation.getGeolocalisation().getdLongitude());
					jsoaCoordinates.put(habitation.getGeolocalisation().getdLatitude());
				}
			}
			
			// The list is null-checked again because the early return also lets through the case
			// where only the patrol list holds data.
			if(bAvecVehicules && ListesV5.listeFichesFourriere != null && ListesV5.listeFichesFourriere.size() > 0)
			{
				FicheFourriere ficheFourriere;
				
				for( Iterator<FicheFourriere> iter = ListesV5.listeFichesFourriere.iterator(); iter.hasNext(); )
				{
					ficheFourriere = iter.next();
					
					if(!ficheFourriere.isLocalisationValide())
						continue;
										
					JSONObject jsoFeature = new JSONObject();
					jsoaFeatures.put(jsoFeature);
					jsoFeature.put("type", "Feature");
					jsoFeature.put("objetType", (ficheFourriere.isAbusif()) ? "_VEHICULE_ABUSIF_" :  "VEHICULE_NON_ABUSIF_");
					jsoFeature.put("locate", locate);

					JSONObject jsoProperties = new JSONObject();
					jsoFeature.put("properties", jsoProperties);
					jsoProperties.put("name", ficheFourriere.getIdentifiant () + " - " + ficheFourriere.getVehicule().getImmatriculation());
					jsoProperties.put("popupContent", ficheFourriere.getAdresse ().toString());
					jsoProperties.put("idFiche", ficheFourriere.getId());

					JSONObject jsoGeometry = new JSONObject();
					jsoFeature.put("geometry", jsoGeometry);

					jsoGeometry.put("type", "Point");

					JSONArray jsoaCoordinates = new JSONArray();
					jsoGeometry.put("coordinates", jsoaCoordinates);

					jsoaCoordinates.put ( ficheFourriere.getLocalisation ().getdLongitude () );
					jsoaCoordinates.put ( ficheFourriere.getLocalisation ().getdLatitude () );
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return(jso);
	}
	
}
