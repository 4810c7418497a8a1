package biz.velnovia.wa_lib.friends;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista degli amici
 */
public class FriendsList extends ArrayList<Friend>	
{
	private static final long serialVersionUID = 1L;
	//Lista degli id degli items modificati
	private List<Integer> pChangedItems = new ArrayList<Integer>();
	
	public FriendsList()
	{
		
	}
	
	//Cerca l'indice dell'elemento dato l'id
	public int findIndexById(int id)
	{
		int index = 0;
		// Returns the first index with a matching id, or -1 when none is found.
		while ((index < size()) && (get(index).getId() != id))
			index++;
		if (index >= size())
			index = -1;
		return index;
	}
	
	//Cerca l'elemento dato l'id
	public Friend findById(int id)
	{
		Friend fr = null;
		// Unlike findIndexById, this returns the last match if ids repeat.
		for (int i = 0; i < size(); ++i)
			if (get(i).getId() == id)
				fr = get(i);
		return fr;
	}
	
	public boolean isChanged()
	{
		return (pChangedItems.size() != 0);
	}
	
	public List<Integer> getChangedItems()
	{
		return pChangedItems;
	}
	
	/* Prepara la richiesta per l'aggiornamento degli amici 
	 * @param sintesi Se effettuare o meno una richiesta di sintesi 
	 * (l'aggiornamento sintetico riporta gli amici che hanno variato i loro dati 
	 * dall'ultimo aggiornamento generale, e quindi correntemente caricati)
	 */
	public HttpdRequest makeUpdateRequest(Boolean sintesi)
	{
		// The "fresh=60" parameter is sent to the server with both the full and the summary
		// request.
		String geoargs = "fresh=60";
		return new HttpdRequest(
				ConnectionServ.requestUrl("geolocalize", 
						(sintesi ? "my_friends_synt" : "my_friends"), null, geoargs));
	}
	
	/**
	 * Crea la richiesta per l'aggiornamento di una icona
	 */
	public HttpdRequest makeUpdateImageRequest(int imid)
	{
		return new HttpdRequest(ConnectionServ.requestImageUrl(imid), HttpdRequest.DTYPE_BITMAP);
	}
	
	/**
	 * Friends that are missing from the list are ignored. Returns true only when every loaded
	 * friend was found in the response.
	 */
	private boolean parseFriendsSyntArray(JSONArray fr) throws JSONException
	{
		int i, cnt = 0;
		//Aggiorna lo stato degli amici gia' presenti
		for (i = 0; i < fr.length(); ++i) {
			JSONObject curfr = fr.getJSONObject(i);
			if (!curfr.isNull("id")) {
				//Cerca l'amico con id indicato
				Friend cfr = findById(curfr.getInt("id"));
				if (cfr != null) {
					cfr.fromJson(curfr, true);
					++cnt;
				}
				//Se ha cambiato dati lo aggiunge alla lista di quelli cambiati
				if ((cfr != null) && cfr.isChanged())
					pChangedItems.add(cfr.getId());
			}
		}
		// Counts per entry, so repeated ids in the response can also make cnt equal size().
		return (cnt == size());
	}
	
	private void parseFriendsArray(JSONArray fr) throws JSONException
	{
		int i;
		//Pulisce l'array e lo riempie nuovamente
		clear();
		for (i = 0; i < fr.length(); ++i) 
		{
			JSONObject curfr = fr.getJSONObject(i);
			if (!curfr.isNull("id")) {
				//Crea l'amico
				Friend cfr = new Friend(curfr.getInt("id"));
				//Inizializzazione dei dati dell'amico
				cfr.fromJson(curfr, false);
				//Aggiunge l'amico alla lista
				add(cfr);
				//Se ha cambiato dati lo aggiunge alla lista di quelli cambiati
				if (cfr.isChanged())
					pChangedItems.add(cfr.getId());
			}
		}
	}
	
	//Analizza la risposta di un server per l'update degli amici
	public boolean parseServerResponse(JSONObject response) throws JSONException
	{
		JSONObject friendres = response.getJSONObject("module");
		boolean result = true;
		//recupera gli amici
		boolean issync = friendres.getBoolean("synt");
		//Resetta la lista degli amici cambiati se non e' una sync
		if (!issync)
			pChangedItems.clear();
		if (issync)
			result = parseFriendsSyntArray(friendres.getJSONArray("friends"));
		else 
			parseFriendsArray(friendres.getJSONArray("friends"));
		return result;
	}
}
