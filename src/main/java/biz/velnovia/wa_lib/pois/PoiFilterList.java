package biz.velnovia.wa_lib.pois;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interest filters from the server; each parse replaces the whole list.
 */
public class PoiFilterList extends ArrayList<PoiFilter> {

	private static final long serialVersionUID = 1L;

	/**
	 * Produces the request to update the filters from the server.
	 * 
	 * @return The request to send to the server.
	 */
	public HttpdRequest makeUpdateRequest() {
		return new HttpdRequest(ConnectionServ.requestUrl("interessi","selezionaprofili",null,null));
	}

	/**
	 * Parse a server response and produces a list of filter objects.
	 * 
	 * @param resp JSON response of the request.
	 */
	public void parseServerResponse(JSONObject resp) throws JSONException {
		// Clearing comes first, so a response that fails partway through leaves only the filters
		// parsed so far.
		clear();
		JSONArray filters = resp.getJSONObject("module").getJSONArray("dati");
		for (int i=0; i<filters.length(); ++i) {
			JSONObject filter = filters.getJSONObject(i);
			PoiFilter pf = new PoiFilter();
			pf.setId(filter.getInt("id"));
			pf.setName(filter.getString("nome"));
			// A missing or null sum becomes 0 rather than an error.
			if (filter.has("sum") && !filter.isNull("sum"))
				pf.setSum(filter.getInt("sum"));
			else
				pf.setSum(0);
			add(pf);
		}
	}

}
