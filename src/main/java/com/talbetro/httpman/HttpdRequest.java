package com.talbetro.httpman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single HTTP request together with its parsed result. The origin, type and subtype fields are
 * caller-defined tags that travel with the request.
 */
public class HttpdRequest {
	public static final int DTYPE_JSON   = 1;
	public static final int DTYPE_BITMAP = 2;

	public static final int METHOD_GET  = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_MULTI= 2;

	// The request's unique ID. It is set automatically when the request is enqueued.
	private int pId=0;

	// The Method used for the request.
	private int pMethod=HttpdRequest.METHOD_GET;

	// The data type expected in response.
	private int pDataTpe=HttpdRequest.DTYPE_JSON;

	// The base URL that will be used.
	// The arguments are stored in pArgs and can be set with the function setArgs().
	private String pUrl="";
	
	// The arguments of the request.
	// Arguments are appended to the url.
	private String pArgs="";
	
	// Origin of the request.
	// Useful when the implementation has to actually handle the request.
	private int pOriginator=0;
	
	// Type of the Origine.
	// Useful when the implementation has to actually handle the request.
	private int pOriginatorType=0;

	// Sub-Type of the Origine.
	// Useful when the implementation has to actually handle the request.
	private int pOriginatorSubType=0;

	// The list of GET fields(for METHOD_GET requests)
	List<NameValuePair> pGetList = null;

	// The list of POST fields(for METHOD_POST requests)
	List<NameValuePair> pPostList = null;

	// Error flag.  
	// Records if the request has been processed without errors.
	private boolean pError=false;

	// Text for the error generated during the request.  
	private String pErrorMsg=null;

	// Field used to store the JSON object for DTYPE_JSON requests.
	JSONObject pJson=null;

	// Field used to store the Bitmap for DTYPE_BITMAP requests.
	Bitmap pBitmap=null;

	/**
	 * Initializes a request with the given URL, DTYPE_JSON data type.
	 * @param url the URL to be fetched.
	 */
	public HttpdRequest(String url) {
		this.pUrl = url;
	}
	
	/**
	 * Initializes a request with the given URL and data type.
	 * @param url The URL to be fetched.
	 * @param datatype datatype
	 */
	public HttpdRequest(String url, int datatype) {
		this.pUrl = url;	
		this.pDataTpe = datatype; 
	}
	
	/**
	 * Returns the unique ID of this request.
	 * @return int
	 */
	public int getId() {
		return this.pId;
	}

	/**
	 * The list is created lazily, so getPostEntity() returns null until at least one field has
	 * been added.
	 */
	public void putPostNameValue(String name, String value) {
		if(this.pPostList==null) {
			this.pPostList=new ArrayList<NameValuePair>();
		}
		this.pPostList.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Only the HttpManager should be able to change the Id,  use this only if you know what you are doing.
	 * @param id the new ID for this request.
	 */
	public void setId(int id) {
		this.pId=id;
	}
	
	/**
	 * Returns the data type expected in response.
	 * @return the data type.
	 */
	public int getDataType() {
		return this.pDataTpe;
	}
	
	/**
	 * Sets the origin of the request. This is an user value.
	 * @param originator origin of the request.
	 */
	public void setOrigin(int originator) {	
		this.pOriginator = originator;
	}

	/**
	 * 
	 * @return the origin of the request.
	 */
	public int getOrigin() {
		return this.pOriginator;	
	}

	/**
	 * Sets the type of the origin of the request. This is an user value.
	 * @param type type of the origin.
	 */
	public void setOriginType(int type) {	
		this.pOriginatorType = type;
	}
	
	/**
	 * 
	 * @return the type of the origin of the request.
	 */
	public int getOriginType() {
		return this.pOriginatorType;	
	}

	/**
	 * Sets the origin, its type and its subtype. These are user values.
	 * @param origin origin of the request.
	 * @param type type of the origin.
	 * @param subtype subtype of the origin.
	 */
	public void setOriginData(int origin, int type, int subtype) {	
		this.pOriginator = origin;
		this.pOriginatorType = type;
		this.pOriginatorSubType = subtype;
	}
	
	/**
	 * Sets the subtype of the origin.
	 * This is an user value.
	 * @param type of the sub-origin.
	 */
	public void setOriginSubType(int type) {	
		this.pOriginatorSubType = type;
	}

	/**
	 * 
	 * @return the subtype of the origin of the request.
	 */
	public int getOriginSubType() {
		return this.pOriginatorSubType;	
	}
	
	/**
	 * 
	 * @return the method used by this request
	 */
	public int getMethod() {
		return this.pMethod;
	}
	
	/**
	 * Sets the method that will be used to execute this request.
	 * @param method the method to set
	 */
	public void setMethod(int method) {
		this.pMethod=method;
	}
	
	/**
	 * 
	 * @return true if an error has been encountered during the
	 * processing of the request.
	 */
	public boolean getError() {
		return this.pError;
	}

	/**
	 * 
	 * @return the error message associated to the request.
	 */
	public String getErrorMessage() {
		return this.pErrorMsg;
	}

	/**
	 * Marks the request as failed.
	 * @param message the error message associated to the request.
	 */
	public void SetError(String message) {
		this.pError=true;
		this.pErrorMsg=message;
	}
	
	/* ------------------------------------------------------------------------
	 * 	Http methods
	 */
	
	/**
	 * 
	 * @return the base URL with the arguments appended.
	 */
	public String getUri() {
		return pUrl + this.pArgs;
	}

	/**
	 * Set the URL arguments
	 * @param arg the arguments appended to the URL.
	 */
	public void setArgs(String arg) {
		this.pArgs=arg;
	}

	/**
	 * 
	 * @return the list of fields for the HTTP POST method.
	 */
	public List<NameValuePair> getPostEntity() {
		return this.pPostList;
	}
	
	/**
	 * 
	 * @return Bitmap image if DTYPE_BITMAP request, null if none was decoded.
	 */
	public Bitmap getBitmap() {
		return this.pBitmap;
	}

	/* ------------------------------------------------------------------------
	 * 	data processing
	 */

	/**
	 * Parses the passed entity according to the data type expected.
	 * Can be overridden.
	 * @param entity the entity to be processed
	 */
	public void setEntity(HttpEntity entity) {
		// A DTYPE_JSON request falls through and also tries to decode the same entity as a Bitmap.
		// A DTYPE_BITMAP request only decodes a Bitmap. Any other data type parses nothing.
		switch(this.getDataType()) {
		case DTYPE_JSON:
			this.pJson   = this.getResponseJSON(entity);
			//fallthrough...
		case DTYPE_BITMAP:
			this.pBitmap = this.getResponseImage(entity);
			break;
		}
		try {
			// Consumes whatever remains of the content so the underlying connection is released; a
			// failure here is only logged.
			entity.consumeContent();
		} catch (IOException e) {
			Log.d("MyHttpRequest", "setEntity: IOException: "+e.getMessage());
		}
	}
	
	/* ------------------------------------------------------------------------
	 * 	json data methods
	 */

	public String entity2string(InputStream i) throws IOException {
		StringBuilder jsonb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(i),8196);
		for(;;) {
			String sl = br.readLine();
			if (sl==null) break;
			jsonb.append(sl);
			jsonb.append("\n");				
		}
		return jsonb.toString();				
	}
		
	public boolean hasJson() {
		return pJson != null;
	}
	
	public JSONObject getJson() {
		return pJson;
	}
		
	/**
	 * Returns null when the entity is null, cannot be read, or is not a JSON object. These
	 * failures are only printed and do not set the error flag, so callers should check hasJson().
	 */
	private JSONObject getResponseJSON(HttpEntity entity) {
		JSONObject json = null;
		if(entity!=null) {
			try {
				String respo = entity2string(entity.getContent());
				Log.d("HttpdRequest",
						String.format("getResponseJSON: reqid:%d respo:%s",this.getId(),respo));
				json = new JSONObject(respo);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return json;
	}
	
	/**
	 * Returns null when the content is missing, cannot be read, or does not decode as an image. As
	 * with JSON, the error flag is left untouched.
	 */
	private Bitmap getResponseImage(HttpEntity entity) {
		Bitmap bit = null;
		try {
			InputStream istr = entity.getContent();
			if(istr!=null) {
				bit = BitmapFactory.decodeStream(istr);
				if(bit==null) { 
					istr.reset();
					Log.d("MyHttpRequest", "getResponseImage: invalid image");
				} else {
					Log.d("MyHttpRequest", "getResponseImage received image ("
								+bit.getWidth() + "x" + bit.getHeight() +")");
				}
			}
		} catch (IllegalStateException e) {
			// no image: returns null
		} catch (IOException e) {
			// no image: returns null
		}
		return bit;
	}
	
}
