package biz.velnovia.wa_lib.pois;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media file of a POI, from a descriptor of the poimedia reply.
 */
public class MediaFile {

	private int pId;

	public MediaFile(JSONObject json) throws JSONException {
		// Throws JSONException when the descriptor has no int "id".
		pId = json.getInt("id");
	}

	public int getId() {
		return pId;
	}

}
