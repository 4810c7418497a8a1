/*
 * Shows one POI's details across flipper pages (info, attributes, gallery, video), filling them in
 * as network replies arrive. onCreate reads the POI id from the intent and wires the buttons and
 * gallery. onResume binds to WalkingAboutServ and listens for HTTP result broadcasts. Once
 * connected, the activity shows the service's cached copy of the POI and queues a high-priority
 * request for its full details, tagged with a per-activity originator id. Broadcasts for that
 * originator drain the finished requests. The details reply re-renders the POI and queues
 * low-priority requests for media links, the main image, thumbnails and the first image, whose
 * replies then fill in bitmaps. mFullPoi is the shared state that decides which replies can be
 * handled.
 */
package biz.velnovia.wa_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import java.util.Collection;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailsActivity extends Activity 
implements View.OnClickListener {
	private ViewFlipper mFlipper = null;
	private Gallery mGallery = null;
	private ImageAdapter mGalleryAdapter = null;
	/**
	 * POI id taken from the E_POIID extra; it stays 0 when the extra is missing.
	 */
	private int mPoiId = 0;
	private Poi mFullPoi = null;
	/**
	 * Originator id from the service's HTTP manager, set on every request so broadcasts and
	 * finished requests can be matched to this activity.
	 */
	private int mHttpReqOrigin = 0;
	private WalkingAboutServ mService = null;
	/**
	 * Id of a related POI parsed from the "relations" attribute; while it is 0 the next-POI button
	 * does nothing.
	 */
	private int mRealtions = 0;
	
	public static final String E_POIID = "E_POIID";
	/**
	 * Indices of the flipper's children; mAnimListen uses the displayed index to pick the page
	 * name for the window title.
	 */
	protected static final int FLIP_PAGE_INFO  = 0;
	protected static final int FLIP_PAGE_ATTRS = 1;
	protected static final int FLIP_PAGE_GALLERY = 2;
	protected static final int FLIP_PAGE_VIDEO   = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.poishow);
        mPoiId = getIntent().getIntExtra(E_POIID, 0);
        Log.d("PoiDetailsActivity", "onCreate poiid:"+mPoiId);
        
        mFlipper = (ViewFlipper) findViewById(R.id.PoiShowFlipper);
        mGallery = (Gallery) findViewById(R.id.PoiShowGallery);

        ImageButton btnp = (ImageButton) findViewById(R.id.PoiShowPrevPage);
        btnp.setOnClickListener(this);
        ImageButton btnn = (ImageButton) findViewById(R.id.PoiShowNextPage);
        btnn.setOnClickListener(this);
        Button btnrp = (Button) findViewById(R.id.PoiShowMainNextPoi);
        btnrp.setOnClickListener(this);
        
        mGalleryAdapter = new ImageAdapter(this, mGallery);
        mGallery.setAdapter(mGalleryAdapter);
        // If the full image at the tapped index is already loaded it is shown at once. Otherwise
        // the index is marked selected, the logo is shown as a placeholder and the image is
        // requested; the reply replaces the placeholder only if that index is still selected.
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which, long id) {
				if (mFullPoi != null &&
					mFullPoi.getImage(which) != null)
				{
					ImageView imgm = (ImageView) findViewById(R.id.PoiShowImageView);
					imgm.setImageBitmap(mFullPoi.getImage(which));
				}
				else
				{
					mGalleryAdapter.setItemSelected(which);
					ImageView imgm = (ImageView) findViewById(R.id.PoiShowImageView);
					imgm.setImageResource(R.drawable.logo_big);
					if (mFullPoi != null) makePoiImageRequest(which);
				}
			}
        	
        });
	}
	
	private ServiceConnection mServConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder)binder).getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			onServiceConnectionStatusChanged(null);
		}
		
	};
	
	@Override
	protected void onResume() {
		// Starting the service as well as binding keeps it running after onPause unbinds, since a
		// bind-only service ends with its last binding.
		startService(new Intent(this,WalkingAboutServ.class));
		bindService(new Intent(this,WalkingAboutServ.class), mServConn, BIND_AUTO_CREATE);
		// Both result actions reach the same receiver, but onIntentReceived acts only on the OK
		// action.
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
        registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadRecv);
		unbindService(mServConn);
		super.onPause();
	}
	
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context ignored, Intent intent) {
			  onIntentReceived(intent);
		  }
	};

	@Override
	public void onClick(View view) {
		int v = view.getId();
		if (v == R.id.PoiShowNextPage)
		{
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showNext();
		}
		if (v == R.id.PoiShowPrevPage)
		{
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showPrevious();
		}
		// Opens a new instance of this activity for the related POI, stacked on top of the current
		// one.
		if (v == R.id.PoiShowMainNextPoi && mRealtions > 0)
		{
			Intent i = new Intent().setClass(this, PoiDetailsActivity.class);
			i.putExtra(E_POIID, mRealtions);
			startActivity(i);
		}
	}
	
	private Animation.AnimationListener mAnimListen = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Example: after flipping to child 1 the title becomes the app name, " / ", then entry
			// 1 of PoiShowPageNames.
			int flipped_page = mFlipper.getDisplayedChild();
			String appname   = PoiDetailsActivity.this.getString(R.string.SysAppName);
			String[] pages   = getResources().getStringArray(R.array.PoiShowPageNames);
			PoiDetailsActivity.this.getWindow().setTitle(String.format("%s / %s", appname,pages[flipped_page]));
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
	};
	
	private void onServiceConnectionStatusChanged(WalkingAboutServ service)
	{
		mService = service;
		Log.d("PoiDetailsActivity", "onServiceConnectionStatusChanged bind:"+(service != null));
		if (mService != null)
		{
			// A fresh originator is taken on every connection, so replies to requests queued under
			// an earlier binding no longer match.
			mHttpReqOrigin = mService.getHttpMan().uniqueRequestOriginator();
			
			// The service's cached POI is rendered immediately so the page is not blank while full
			// details load; the request below is sent even when no cached POI is found.
			Poi     poi     = mService.getPois().findById(mPoiId);
			if (poi != null)
			{
				renderPoi(poi);
			}
			// ask full details about this poi
			HttpdRequest req = new HttpdRequest(
				ConnectionServ.requestUrl("geopoi", "fpoi", null, "d1="+mPoiId));
			req.setOrigin(mHttpReqOrigin);
			// This type marks the full-details reply that onHttpRequestReceived waits for before it
			// handles any media.
			req.setOriginType(WalkingAboutServ.REQTYP_POI_INFO);
			mService.getHttpMan().appendHiRequest(req);
		}
	}
	
	private void onIntentReceived(Intent intent)
	{
		Log.d("PoiDetailsActivity", "onIntentReceived: "+intent.getAction());
		if (mService != null &&
			intent.getAction().equals("com.talbetro.HTTP_REQUEST_OK"))
		{
			// Broadcasts carry the requester's originator in E_ORIGIN; broadcasts for other
			// originators are ignored.
			int reqor = intent.getExtras().getInt("E_ORIGIN");
			if (reqor == mHttpReqOrigin)
			{
				onHttpRequestReceived(true);
			}
		}
	}
	
	/**
	 * Drains all finished requests for this originator. Until a POI is known, only REQTYP_POI_INFO
	 * is handled and the rest are dropped.
	 */
	private void onHttpRequestReceived(boolean ok)
	{
		HttpdRequest req = null;
		// Pops until the queue is empty, so a single broadcast handles every finished request for
		// this originator, not just the one that triggered it.
		while((req = mService.getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin)) != null)
		{
			if (mFullPoi == null &&
				req.getOriginType() != WalkingAboutServ.REQTYP_POI_INFO)
			{
				continue;
			}
			switch(req.getOriginType())
			{
				case WalkingAboutServ.REQTYP_POI_INFO: // poi info
				{
					JSONObject jrsp = req.getJson();
					if (jrsp != null)
					{
						try {
							JSONObject jpoi = jrsp.getJSONObject("module").getJSONObject("poi");
							// renderPoi sets mFullPoi, which the media, image and thumbnail calls
							// below depend on.
							renderPoi(new Poi(jpoi));
							// The media links reply comes back as REQTYP_POI_MEDIA and is merged
							// into mFullPoi below.
							mFullPoi.makeMediaLinksRequest(mService.getHttpMan(), mHttpReqOrigin);
							makePoiMainImageRequest();
							// One request per thumbnail index; makePoiThumbnailRequest skips
							// indices for which Poi returns no request.
							for(int i = 0; i < mFullPoi.getImageThumbnailCount(); i++)
							{
								makePoiThumbnailRequest(i);
							}
							// Preloads the first full image to match the gallery's initial
							// selection.
							if (mFullPoi.getImagesCount() > 0)
								makePoiImageRequest(0);
						} catch (JSONException e) {
							Log.d("PoiDetailsActivity", "onHttpRequestReceived REQTYP_POI_INFO ex:"+e.getMessage());
						}
					}
					break;
				}
				case WalkingAboutServ.REQTYP_POI_MEDIA: // poi media
				{
					JSONObject jrsp = req.getJson();
					if (jrsp != null)
					{
						try {
							mFullPoi.fromJsonMedia(jrsp);
						} catch (JSONException e) {
							Log.d("PoiDetailsActivity", "onHttpRequestReceived REQTYP_POI_MEDIA ex:"+e.getMessage());
						}
					}
					break;
				}
				case WalkingAboutServ.REQTYP_POI_THUMBIMAGE: // poi thumbnail
				{
					// set thumb
					mFullPoi.setImageThumbnail(req.getOriginSubType(), req.getBitmap());
					mGalleryAdapter.notifyDataSetChanged();
					break;
				}
				case WalkingAboutServ.REQTYP_POI_IMAGE: // poi image
				{
					// set image
					mFullPoi.setImage(req.getOriginSubType(), req.getBitmap());
					// Shown only if the user has not moved on to another gallery item.
					if (req.getOriginSubType() == mGalleryAdapter.getItemSelected())
					{
						ImageView imgm = (ImageView) findViewById(R.id.PoiShowImageView);
						imgm.setImageBitmap(mFullPoi.getImage(req.getOriginSubType()));
					}
					break;
				}
				case WalkingAboutServ.REQTYP_POI_MAINIMAGE: // poi main image
				{
					mFullPoi.setMainImage(req.getBitmap());
					// set image
					ImageView img = (ImageView) findViewById(R.id.PoiShowMainImage);
					img.setImageBitmap(mFullPoi.getMainImage());
					break;
				}
			}
		}
	}
	
	/**
	 * Sets mFullPoi and fills the title, the description rendered from HTML, the attribute text
	 * and the gallery thumbnails.
	 */
	private void renderPoi(Poi poi)
	{
		mFullPoi = poi;
		TextView v;
		v = (TextView)findViewById(R.id.PoiShowTitle);
		v.setText(mFullPoi.getTitle());
		v = (TextView)findViewById(R.id.PoiShowText);
		v.setText(Html.fromHtml(mFullPoi.getDescription()));
		String attributes = "";
		Set<String> attr_s = poi.getAttributes().keySet();
		Collection<String> attr_v = poi.getAttributes().values();
		// Keys and values are paired by position, which relies on a map's key and value views
		// iterating in the same order. Example: {relations: "42", x: ""} sets mRealtions to 42,
		// shows the next-POI button and yields only "label: 42" plus a blank line, because empty
		// values are skipped.
		for(int a = 0; a < poi.getAttributes().size(); a++)
		{
			String attr = (String) attr_s.toArray()[a];
			String valo = (String) attr_v.toArray()[a];
			if (attr.equals("relations") && valo.length() > 0)
			{
				// A non-numeric relations value throws NumberFormatException out of renderPoi.
				mRealtions = Integer.parseInt(valo);
				Button btnrp = (Button) findViewById(R.id.PoiShowMainNextPoi);
				btnrp.setVisibility(View.VISIBLE);
			}
			if (valo.length() > 0) {
				// Labels are looked up by the same position index used for the keys.
				String valt = poi.getAttributeLabel(a);
				attributes += valt+": "+valo+"\n\n";
			}
		}
		v = (TextView)findViewById(R.id.PoiShowAttributes);
		v.setText(attributes);
		mGalleryAdapter.setImagesArray(mFullPoi.getImageThumbnailsArray());
	}
	
	private void makePoiMainImageRequest()
	{
		int imageid = mFullPoi.getMainImageId();
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestImageUrl(imageid),HttpdRequest.DTYPE_BITMAP);
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MAINIMAGE);
		// The sub type is the POI id; PoiSubPage uses it to find the list entry for a main-image
		// reply.
		req.setOriginSubType(mFullPoi.getId());
		mService.getHttpMan().appendLoRequest(req);
	}
	
	private void makePoiThumbnailRequest(int index)
	{
		HttpdRequest thumbRequest;
		// Poi builds the request, including its type and index sub type, and may return null; only
		// the originator is added here.
		if ((thumbRequest = mFullPoi.makeImageThumbnailRequest(index)) != null)
		{
			thumbRequest.setOrigin(mHttpReqOrigin);
			mService.getHttpMan().appendLoRequest(thumbRequest);
		}
	}
	
	private void makePoiImageRequest(int index)
	{
		// Poi also builds the full-image request, with the index as sub type that the
		// REQTYP_POI_IMAGE branch reads back.
		HttpdRequest req = mFullPoi.makeImageRequest(index);
		req.setOrigin(mHttpReqOrigin);
		mService.getHttpMan().appendLoRequest(req);
	}
}
