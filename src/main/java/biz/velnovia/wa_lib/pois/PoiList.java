package biz.velnovia.wa_lib.pois;

import android.location.Location;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Orientation;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list keeps the reference location given to setReference, and each POI keeps its own copy.
 * POIs added later get no reference until setReference is called again.
 */
public class PoiList extends ArrayList<Poi> {
	//gestione di una lista di Pois
	
	private static final long serialVersionUID = 1L;
	private boolean				pIsLoading=false;
	private Location			pReference=null;

	
	public void setIdLoading(boolean isloading) {
		pIsLoading= isloading;
	}
	
	public boolean isLoading() {
		return pIsLoading;
	}
	
	/**
	 * The loop never breaks, so with duplicate ids the last match wins. Returns -1 when the id is
	 * absent or the list is empty.
	 */
	public int indexOfPoiById(int id) {
		int res =-1;
		for (int i=0; i<this.size(); i++) {
			if (this.get(i).getId()==id) {
				res =i;
			}
		}
		return res;
	}
	
	/**
	 * Same scan as indexOfPoiById: the last match wins, and null is returned when the id is
	 * absent.
	 */
	public Poi findById(int id) {
		Poi res =null;
		for (int i=0; i<this.size(); i++) {
			if (this.get(i).getId()==id) {
				res =this.get(i);
			}
		}
		return res;
	}

	public Location getReference() {
		return pReference;
	}
	
	public void setReference(Location loc, Orientation ori) {
		pReference =loc;
		for (int i=0; i<this.size(); i++) {
			get(i).setReference(loc, ori);
		}
	}

	/**
	 * Strict < keeps the first of equal distances. Returns null on an empty list or when every POI
	 * is 1,000,000 m or more away.
	 */
	public Poi findNearestPoi() {
		//return Poi object nearest to the reference object
		Poi res =null;
		float mindist =1000000;
		for (int i=0;i<size();i++) {
			if (get(i).getDistanceFromRef()<mindist) {
				res =get(i);
				mindist =res.getDistanceFromRef();
			}
		}		
		return res;
	}

	static public boolean makeUpdateAutoRequest(HttpManager http, int origin, Location loc, int dist) {
		//invia una richiesta di loading automatico delle poi per posizione
		String extra ="lat="+loc.getLatitude()+"&lng="+loc.getLongitude()+"&dis="+dist;
		HttpdRequest req =new HttpdRequest(ConnectionServ.requestUrl("geolocalize", "fpoisauto", null, extra));
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_AUTO);
		// Always returns true. The origin and REQTYP_POI_AUTO let the owner of origin pick out the
		// reply.
		http.appendHiRequest(req);
		return true;
	}
	
	public HttpdRequest makeUpdateRequest(double lat, double lng, int dist, int bear, int group, String key,
			int filter, int level) {
		//crea una nuova richiesta di caricamento impostando latitudine, longitudine, distanza massima,
		//chiave, filtro, livello minimo e gruppo di categoria; se = -1 (o null) vengono ignorati
		//la richiesta non viene inviata, il chiamante deve provvedere ad inviarla
		String extra ="lat="+lat+"&lng="+lng+"&rng="+dist;
		if (key != null) {
			// aggiunge il parametro di ricerca per chiave
			extra =extra +"&key=" +URLEncoder.encode(key);
		}
		if (filter != -1) {
			// aggiunge il parametro di ricerca per importanza
			extra =extra +"&filter=" +filter;
		}
		if (level != -1) {
			// aggiunge il parametro di ricerca per livello minimo di importanza
			extra =extra +"&tresh=" +level;
		}
		if (group != -1) {
			// aggiunge il parametro di ricerca per gruppo di categoria
			extra =extra +"&d1=" +group;
		}

		return new HttpdRequest(ConnectionServ.requestUrl("geopoi", "ffilterpoi", null, extra));
	}

	public void parseServerResponse(JSONObject resp) throws JSONException {
		// Clearing first means a reply with an empty array empties the list. A JSONException
		// mid-loop leaves it partly filled.
		this.clear();
		//prende l'array dei POI
		JSONArray pois =resp.getJSONObject("module").getJSONArray("pois");
		for (int j=0; j<pois.length();j++) {
			//legge il singolo elemento
			JSONObject poi =pois.getJSONObject(j);
			// Entries with a missing or null poiId are dropped.
			if (!poi.isNull("poiId")) {
				//costruisce la classe Poi
				Poi newpoi =new Poi(poi);
				//lo aggiunge alla lista
				this.add(newpoi);
			}
		}
	}


	
}
