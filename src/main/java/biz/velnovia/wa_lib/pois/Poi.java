package biz.velnovia.wa_lib.pois;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.google.android.maps.GeoPoint;
import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Angle;
import com.talbetro.utils.Orientation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WalkingAbout GeoPOI implementation.
 * Keeps all the informations received from the server to show the GeoPOI
 * and execute various operations on these objects.
 */
public class Poi implements Comparable<Poi> {

	/**
	 * pDistanceFrom, pBearingFrom and pDeltaBeringFrom are only meaningful while pReferenced is
	 * true; setReference refreshes them.
	 */
	private int pId;
	private String pTitle = "";
	private String pDescr1 = "";
	private String pDescr = "";
	private String pPoiIcon = "";
	private Location pLocation = null;
	/**
	 * Starts as false: until setReference runs there is no distance, and compareTo places the poi
	 * after the referenced ones.
	 */
	private boolean pReferenced = false;
	private float pDistanceFrom = 0;
	private float pDeltaBeringFrom = 0;
	private float pBearingFrom = 0;
	// ----- image thumbnails
	private int pMainImageId = 0;
	private Bitmap pMainImage = null;
	private int[] pImageThumbsId = null;
	private Bitmap[] pImageThumbs = null;
	// ----- large images
	private int[] pImagesId = null;
	private Bitmap[] pImages = null;
	// ----- media
	private MediaFile[] pMedia = null;
	// ----- attributes
	private Map<String,String> pAttrLabels = new HashMap<String,String>();
	private Map<String,String> pAttributes = new HashMap<String,String>();
	// -----
	private boolean mSignaled = false;


	/**
	 * Creates a new empty GeoPOI.
	 */
	public Poi() {
		pId = 0;
		pTitle = "";
	}

	/**
	 * Creates a new geopoi object loading its informations from the json
	 * response of the server.
	 * 
	 * @param json The json message from the server.
	 */
	public Poi(JSONObject json) throws JSONException {
		// The location must exist before fromJson, which only sets its fields; the no-argument
		// constructor leaves it null.
		pLocation = new Location("WA");
		fromJson(json);
	}

	public void setReference(Location loc, Orientation ori) {
		pReferenced = (loc != null);
		if (loc != null) {
			// Rounded to whole metres but kept as a float, e.g. 152.6 m is stored as 153.0.
			pDistanceFrom = Math.round(loc.distanceTo(pLocation));
			pBearingFrom = loc.bearingTo(pLocation);
			// With no orientation the delta bearing keeps its previous value and is not reset.
			if (ori != null)
				pDeltaBeringFrom = Angle.rotation(ori.getAzimuth(), pBearingFrom);
		}
	}

	private boolean fromJsonAttrs(JSONArray attrs) throws JSONException {
		String tag, label, text;
		JSONObject attr;
		for (int i=0; i<attrs.length(); ++i) {
			attr = attrs.getJSONObject(i);
			tag = attr.getString("atnName");
			label = attr.getString("atnText");
			text = attr.getString("attText");
			// Labels and values share the tag as key; a repeated tag overwrites the earlier entry.
			pAttrLabels.put(tag, label);
			pAttributes.put(tag, text);
		}
		return true;
	}

	public void fromJsonMedia(JSONObject json) throws JSONException {
		JSONArray media = json.getJSONObject("module").getJSONArray("media");
		// Replaces any earlier media array; an empty list gives a zero-length array rather than
		// null.
		pMedia = new MediaFile[media.length()];
		for (int i=0; i<media.length(); ++i)
			pMedia[i] = new MediaFile(media.getJSONObject(i));
	}

	public boolean fromJson(JSONObject json) throws JSONException {

		// --- basic
		pId = json.getInt("poiId");
		pTitle = json.getString("nome");

		if (json.has("descrizione"))
			pDescr1 = json.getString("descrizione");
		if (json.has("descrizione2"))
			pDescr = json.getString("descrizione2");
		if (json.has("poiIcon"))
			pPoiIcon = json.getString("poiIcon");

		// --- location
		pLocation.setLongitude(json.getDouble("longitudine"));
		pLocation.setLatitude(json.getDouble("latitudine"));
		// A null altitude becomes 0, so a missing height cannot be told apart from sea level.
		if (json.isNull("quota"))
			pLocation.setAltitude(0);
		else
			pLocation.setAltitude(json.getDouble("quota"));

		// --- images
		if (json.has("immagine_copertina_big"))
			pMainImageId = json.getInt("immagine_copertina_big");
		else
			if (json.has("immagine_copertina") && !json.isNull("immagine_copertina"))
				try {
					// The fallback cover id comes as a string; if it is not numeric it is logged
					// and the id stays unchanged, so no main image is requested.
					pMainImageId = Integer.parseInt(json.getString("immagine_copertina"));
				} catch (Exception e) {
					Log.d("Poi","fromJson immagine_copertina parse ex:"+e.getMessage());
				}
		if (json.has("images_t")) {
			JSONArray images_t = json.getJSONArray("images_t");
			// Bitmap slots start null and are filled by setImageThumbnail once downloads finish;
			// the ids and bitmaps keep the same index.
			pImageThumbsId = new int[images_t.length()];
			pImageThumbs = new Bitmap[images_t.length()];
			for (int i=0; i<images_t.length(); ++i) {
				pImageThumbsId[i] = images_t.getInt(i);
				pImageThumbs[i] = null;
			}
		}
		if (json.has("images")) {
			JSONArray images_t = json.getJSONArray("images");
			pImagesId = new int[images_t.length()];
			pImages = new Bitmap[images_t.length()];
			for (int i=0; i<images_t.length(); ++i) {
				pImagesId[i] = images_t.getInt(i);
				pImages[i] = null;
			}
		}

		// --- attributes
		if (!json.isNull("attrs"))
			fromJsonAttrs(json.getJSONArray("attrs"));

		return true;
	}

	/**
	 * Gets the unique identifier of the GeoPOI object on the server.
	 * 
	 * @return The identifier (absolutely valid only if server is the same).
	 */
	public int getId() {
		return pId;
	}

	/**
	 * Returns the poi's name (the title).
	 * 
	 * @return The value of the title attribute.
	 */
	public String getTitle() {
		return pTitle;
	}

	/**
	 * Sets the title attribute.
	 * 
	 * @param title The new title for the poi.
	 */
	public void setTitle(String title) {
		pTitle = title;
	}

	/**
	 * Returns the first short description of the poi. 
	 * 
	 * @return The value of short description attribute.
	 */
	public String getShortDescr() {
		return pDescr1;
	}

	/**
	 * Sets the short description.
	 * 
	 * @param descr The new value for the description.
	 */
	public void setShortDescr(String descr) {
		pDescr1 = descr;
	}

	/**
	 * Returns the complete description of the poi.
	 * 
	 * @return The value of the long description.
	 */
	public String getDescription() {
		return pDescr;
	}

	/**
	 * Sets the description attribute.
	 * 
	 * @param descr The new description of the poi.
	 */
	public void setDescription(String descr) {
		pDescr = descr;
	}

	/**
	 * Gets the location attribute.
	 * 
	 * @return The value of the location object.
	 */
	public Location getLocation() {
		return pLocation;
	}

	/**
	 * Sets the location attribute.
	 * 
	 * @param loc The new position of the poi in 3D space (on the map).
	 */
	public void setLocation(Location loc) {
		pLocation = loc;
	}

	/**
	 * Produces the <i>GeoPoint</i> for the <i>MapView</i>.
	 * 
	 * @return The value of the <i>GeoPoint</i> object.
	 */
	public GeoPoint getGeoPoint() {
		// GeoPoint takes microdegrees, e.g. latitude 45.123456 becomes 45123456; the cast
		// truncates any further digits.
		return new GeoPoint((int)(pLocation.getLatitude()*1E6), (int)(pLocation.getLongitude()*1E6));
	}

	/**
	 * Returns the (rounded) distance of the poi from the specified location.
	 * 
	 * @param loc The reference position for the distance calculation.
	 */
	public int getDistanceFrom(Location loc) {
		return Math.round(loc.distanceTo(getLocation()));
	}

	public boolean getIsReferenced() {
		return pReferenced;
	}

	/**
	 * Returns the distance from the last reference location.
	 * 
	 * @return Distance of the poi from the reference location.
	 */
	public float getDistanceFromRef() {
		return pDistanceFrom;
	}

	public float getBearingFromRef() {
		return pBearingFrom;
	}

	public float getDeltaBearingFromRef() {
		return pDeltaBeringFrom;
	}

	/**
	 * Returns the map with the all attributes of the poi.
	 * 
	 * @return The value of the attributes.
	 */
	public Map<String,String> getAttributes() {
		return pAttributes;
	}

	/**
	 * HashMap values have no fixed order, so an index only stays stable while the map is
	 * unchanged, and it may not match getAttributes iteration order.
	 */
	public String getAttributeLabel(int i) {
		Collection<String> vals = pAttrLabels.values();
		return (String) vals.toArray()[i];
	}

	public int getMainImageId() {
		return pMainImageId;
	}

	/**
	 * Sets the main image (thumbnail) bitmap object of the poi.
	 * 
	 * @param image The new bitmap for the main image.
	 */
	public void setMainImage(Bitmap image) {
		pMainImage = image;
	}

	public boolean hasMainImage() {
		return pMainImage != null;
	}

	public Bitmap getMainImage() {
		return pMainImage;
	}

	/**
	 * Gets the array of thumbnail images of the specified poi.
	 * 
	 * @return The value of the images array attribute.
	 */
	public Bitmap[] getImageThumbnailsArray() {
		return pImageThumbs;
	}

	public int getImageThumbnailCount() {
		return (pImageThumbs != null) ? pImageThumbs.length : 0;
	}

	/**
	 * Gets the bitmap of the thumbnail image at the given position.
	 * It may be null if not downloaded yet.
	 * 
	 * @param index The position of the image to retrieve.
	 * @return The value of the image at the given position.
	 */
	public Bitmap getImageThumbnail(int index) {
		// Throws if no images_t were received, since the array is then null; check
		// getImageThumbnailCount first.
		return pImageThumbs[index];
	}

	/**
	 * Sets the bitmap data of the image thumbnail at the given index.
	 * 
	 * @param index The position of the image thumbnail.
	 * @param bitmap The thumbnail image (probably with a low dimension).
	 */
	public void setImageThumbnail(int index, Bitmap bitmap) {
		pImageThumbs[index] = bitmap;
	}

	public Bitmap[] getImagesArray() {
		return pImages;
	}

	public int getImagesCount() {
		return (pImages != null) ? pImages.length : 0;
	}

	public Bitmap getImage(int index) {
		return pImages[index];
	}

	public void setImage(int index, Bitmap bitmap) {
		pImages[index] = bitmap;
	}

	public boolean isSignaled() {
		return mSignaled;
	}

	public void setSignaled(boolean signaled) {
		mSignaled = signaled;
	}

	public MediaFile[] getMediaArray() {
		return pMedia;
	}

	public int getMediaCount() {
		return (pMedia != null) ? pMedia.length : 0;
	}

	/**
	 * Compares this object with the specified object for order. Returns
	 * a negative value, 0 or a positive value as this object is less than,
	 * equal to, or greater than the specified object. Non referenced pois
	 * are placed after the referenced ones.
	 * 
	 * @param another The object to compare this one with.
	 */
	@Override
	public int compareTo(Poi another) {
		// Unreferenced pois sort last and tie with each other; referenced ones sort nearest first.
		return (!getIsReferenced() && !another.getIsReferenced())  ?
				0 : (!getIsReferenced() ? 1 : (!another.getIsReferenced() ? -1 :
					Float.compare(pDistanceFrom, another.pDistanceFrom)));
	}

	public boolean makeMainImageRequest(HttpManager http, int origin, int width, int height) {
		// Id 0 means no cover image, so no request is queued and false is returned.
		if (pMainImageId == 0)
			return false;
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestNewImageUrl(pMainImageId,width,height), HttpdRequest.DTYPE_BITMAP);
		req.setOrigin(origin);
		// The main image type with the poi id as subtype lets the response handler find which poi the
		// main image belongs to.
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MAINIMAGE);
		req.setOriginSubType(getId());
		http.appendLoRequest(req);
		return true;
	}

	public boolean makeMainImageRequest(HttpManager http, int origin, int width) {
		if (pMainImageId == 0)
			return false;
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestImageThumbUrl(pMainImageId,width), HttpdRequest.DTYPE_BITMAP);
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MAINIMAGE);
		req.setOriginSubType(getId());
		http.appendLoRequest(req);
		return true;
	}

	/**
	 * Requests to the server the media associated to the specified poi.
	 * 
	 * @param http A reference to the http manager where place the request.
	 * @return Always true.
	 */
	public boolean makeMediaLinksRequest(HttpManager http, int origin) {
		// Unlike the mail requests, this extra string starts with '&'.
		String extra = "&d1="+getId();
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi","poimedia",null,extra));
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MEDIA);
		req.setOriginSubType(getId());
		http.appendLoRequest(req);
		return true;
	}

	public boolean makeInsertPoiRequest(HttpManager http, int origin) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi","finseriscipoi",null,null));
		req.setMethod(HttpdRequest.METHOD_POST);
		req.putPostNameValue("latitudine", Double.toString(pLocation.getLatitude()));
		req.putPostNameValue("longitudine", Double.toString(pLocation.getLongitude()));
		req.putPostNameValue("nome", pTitle);
		if (pDescr1.length() > 0) req.putPostNameValue("attr_descrbrev", pDescr1);
		if (pDescr.length() > 0) req.putPostNameValue("descrizione2", pDescr);
		// The group is fixed to -1 and the poi is sent as active; the poi id is still 0 for a new
		// poi.
		req.putPostNameValue("gruppoScelto", "-1");
		req.putPostNameValue("attivo", "1");
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_INSERT);
		req.setOriginSubType(getId());
		// Insertion uses the high priority queue, while images and media use the low one.
		http.appendHiRequest(req);
		return true;
	}

	/**
	 * Creates a request for the specified thumbnail image. This method put it
	 * in the lo priority queue by responsability of the calling object.
	 * 
	 * @param i The index of the image to download.
	 * @return A valid reference to the http request object. <b>null</b> on error.
	 */
	public HttpdRequest makeImageThumbnailRequest(int i) {
		HttpdRequest request = null;
		// Returns null when the index is past the end; negative indexes are not checked and throw.
		if (pImageThumbsId != null && i < pImageThumbsId.length) {
			request = new HttpdRequest(ConnectionServ.requestImageUrl(pImageThumbsId[i]), HttpdRequest.DTYPE_BITMAP);
			request.setOriginType(WalkingAboutServ.REQTYP_POI_THUMBIMAGE);
			request.setOriginSubType(i);
		}
		return request;
	}

	/**
	 * Creates a request for the specified image.
	 * 
	 * @param i Index of the image to download.
	 * @return A valid reference to the http request object. <b>null</b> on error.
	 */
	public HttpdRequest makeImageRequest(int i) {
		HttpdRequest request = null;
		if (pImagesId != null && i < pImagesId.length) {
			request = new HttpdRequest(ConnectionServ.requestOriginalImageUrl(pImagesId[i]), HttpdRequest.DTYPE_BITMAP);
			request.setOriginType(WalkingAboutServ.REQTYP_POI_IMAGE);
			request.setOriginSubType(i);
		}
		return request;
	}

}
