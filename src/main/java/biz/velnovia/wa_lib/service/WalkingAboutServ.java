/*
 * Runs as a sticky background service that keeps the app's location, connection status, friends
 * and points of interest in one place for bound activities. Sensor, network and HTTP-reply
 * broadcasts arrive through one receiver and are routed to handlers that update a two-bit status
 * (online, location), the status notification and the caches. Going online queues requests for
 * friends, filters and POIs; each request is tagged with this service's originator id and a type
 * code, and replies are popped from the shared HTTP manager and dispatched by that type. Location
 * updates drive automatic POI alerts, distance sorting of the POI cache and throttled server
 * tracking. onCreate must run before any handler, since it sets up the notification manager, the
 * HTTP originator and the subsystems.
 */
package biz.velnovia.wa_lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.velnovia.wa_lib.PoiDetailsActivity;
import biz.velnovia.wa_lib.WalkingAboutActivity;
import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendsList;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Orientation;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class WalkingAboutServ extends Service {

	public static final String LOG_CAT = "Walking";
	public static final String INTENT_FRIENDSUP = "biz.velnovia.walking.WA_FRIENDS_UPDATED";
	public static final String INTENT_POISUP = "biz.velnovia.walking.WA_POIS_UPDATED";
	public static final String MY_SHARED_PREFERENCES = "WaSharedPreferences";
	/**
	 * Type codes stored on each outgoing request with setOriginType so onHttpRequestReceived can
	 * tell replies apart; only friends, friend images, POIs, POI filters and auto POIs have a case
	 * there, so replies of the other types are popped and dropped.
	 */
	public static final int REQTYP_FRIENDS=1;
	public static final int REQTYP_POIS=2;
	public static final int REQTYP_FRIEND_IMAGE=3;
	public static final int REQTYP_POI_FILTERS=4;
	public static final int REQTYP_TRACKING=5;
	public static final int REQTYP_MAILS=6;
	public static final int REQTYP_MAIL_STATUS=7;
	public static final int REQTYP_MAIL_READ=8;
	public static final int REQTYP_POI_INFO=9;
	public static final int REQTYP_POI_MAINIMAGE=10;
	public static final int REQTYP_POI_THUMBIMAGE=11;
	public static final int REQTYP_POI_IMAGE=12;
	public static final int REQTYP_POI_MEDIA=13;
	public static final int REQTYP_POI_INSERT=14;
	public static final int REQTYP_POI_AUTO=15;
	public static final int REQTYP_USER_MAIL=16;
	public static final int REQTYP_USER_REGISTER=17;
	public static final int REQTYP_REPLY_INGORED=255;
	
	/**
	 * Fixed id, so every updateNotification call replaces the same status notification and
	 * onDestroy can cancel it.
	 */
	private int NOTIF_SERVICE_STATUS = 65432;

	// application status
	public int APP_STATUS_IDLE = 0x00;
	public int APP_STATUS_ONLINE = APP_STATUS_IDLE + 1;
	public int APP_STATUS_LOCATION = APP_STATUS_IDLE + 2;

	private NotificationManager mNotificationMan = null;
	private Notification mNotification = null;
	private MediaPlayer	 mMediaPlay = null;
	private SensorsService mSensorsServ = new SensorsService();
	private ConnectionServ mConnectionServ = new ConnectionServ();
	private TtsService mTtsServ = new TtsService();
	/**
	 * Set in onCreate from the HTTP manager; it marks which queued requests belong to this service
	 * so their replies can be popped with popMyFirstProcessedRequest.
	 */
	private int	mHttpReqOrigin = 0;
	private int mAppStatus = APP_STATUS_IDLE;
	/**
	 * Starts true and is cleared only when the first friends reply is handled, even if that reply
	 * fails to parse.
	 */
	private boolean mFriendsCacheInvalid = true;
	private FriendsList mFriendsCache = new FriendsList();
	private PoiList mPoisCache = new PoiList();

	/**
	 * Index into mFilters, or -1 for no filter; reset to -1 each time a new filter list arrives,
	 * because the old index may point to a different entry.
	 */
	private int mSelectedFilter = -1;
	private PoiFilterList mFilters = new PoiFilterList();
	/**
	 * Only a value above 0 triggers the group auto-subscribe when going online; it is also sent as
	 * the group in every POI request.
	 */
	private int mSelectedGroup = -1;
	private boolean mTrackingEnabled = false;
	/**
	 * Time in ms of the last tracking request; starts at 0, so the first fix while logged in with
	 * tracking enabled always passes the throttle.
	 */
	private long mTrackingLastTime = 0;
	private boolean mTtsAssistant = true;
	private boolean mCfgAutoPoiEnabled = true;
	/**
	 * In metres, like Location.distanceTo: the auto-POI list is refetched once the user has moved
	 * more than half this distance from the last fetch point, 25000 m with this default.
	 */
	private int		mCfgAutoPoiSearchDist = 50000;
	/**
	 * In metres: an auto POI closer than this fires its alert once.
	 */
	private int		mCfgAutoPoiAlarmDist  = 500;
	private PoiList mAutoPois = new PoiList();
	/**
	 * Null until the first fix, which forces the first auto-POI fetch.
	 */
	private Location mAutoPoiLastLoc = null;
	
	private boolean mCfgBeepOnTracking = false;
	
	private SharedPreferences	mSharedPrefs = null;
	/**
	 * Separate private preference file handed to the connection service; changes to it do not
	 * reach mSharedPrefsListener, which watches only the default preferences.
	 */
	private SharedPreferences	mLoginPrefs = null;

	// sub systems
	private ArrayList<ServiceSubSystem> mSubSystems = new ArrayList<ServiceSubSystem>(); 
	
	// keeps tracking settings in sync with preference changes (login/password keys are ignored)
	SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			// Login and password changes are filtered out first; the tracking switch and the beep
			// switch are applied here and every change is handed on to the subsystems (the
			// stay-awake switch); other settings take effect only on the next onCreate.
			if (!key.equals(getString(R.string.PrefsNetworkLoginKey)) &&
				!key.equals(getString(R.string.PrefsNetworkPasswordKey))) {
				if (key.equals(getString(R.string.PrefsTrackingEnabledKey)))
					mTrackingEnabled = sp.getBoolean(getString(R.string.PrefsTrackingEnabledKey), false);
				if (key.equals(getString(R.string.PrefsTrackingBeepKey)))
					mCfgBeepOnTracking = sp.getBoolean(getString(R.string.PrefsTrackingBeepKey), false);
				for (int i=0; i < mSubSystems.size(); i++) mSubSystems.get(i).onChangedPreferences(sp, key);
			}
		}
	};
	
	/**
	 * The accessors below return the live objects, not copies, so callers see and change the same
	 * state the handlers update.
	 */
	public ConnectionServ getConnectionServ() { return mConnectionServ; }
	public SensorsService getSensorsServ() { return mSensorsServ; }
	public TtsService getTtsServ() { return mTtsServ; }
	public HttpManager getHttpMan() { return mConnectionServ.getHttpMan(); }
	public boolean hasLocation() { return mSensorsServ.hasLocation(); }
	public Location getLocation() { return mSensorsServ.getLocation(); }
	public boolean isFriendsCacheValid() { return !mFriendsCacheInvalid; }
	public FriendsList getFriends() { return mFriendsCache; }
	public boolean isPoisCacheValid() { return mPoisCache != null; }
	public PoiList getPois() { return mPoisCache; }
	public PoiFilterList getFilters() { return mFilters; }
	public int getSelectedFilter() { return mSelectedFilter; }
	/**
	 * An index past the end falls back to -1; with 3 filters, 3 gives -1 and 2 stays 2. Negative
	 * values are kept as given.
	 */
	public void setSelectedFilter(int index) { mSelectedFilter = (index >= mFilters.size()) ? -1 : index; }
	
	public void setSelectedGroup(int group) { mSelectedGroup = group; }
	
	// bindings
	int mBindCounter = 0;
	/**
	 * Binder for local binding: activities cast it to WalkingAboutBinder and call getService to
	 * reach this instance directly.
	 */
	private final IBinder mBinder = new WalkingAboutBinder();
	
	public class WalkingAboutBinder extends Binder {
		public WalkingAboutServ getService() { return WalkingAboutServ.this;	}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The counter only feeds the log lines here and in onUnbind.
		mBindCounter ++;
		Log.d("Walking", String.format("WalkingAboutServ.onBind - binded %d times", mBindCounter));
		return mBinder;
	}	

	public boolean onUnbind(Intent intent) {
		mBindCounter --;
		Log.d("WalkingAboutServ", String.format("onUnbind - binded %d times", mBindCounter));
		return super.onUnbind(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Login data lives in its own private file, while the settings below come from the default
		// preferences.
		mLoginPrefs = getSharedPreferences(MY_SHARED_PREFERENCES, MODE_PRIVATE);
		mTrackingEnabled = mSharedPrefs.getBoolean(getString(R.string.PrefsTrackingEnabledKey), false);
		mTtsAssistant = mSharedPrefs.getBoolean(getString(R.string.PrefsTtsEventEnabledKey), true);
		mCfgBeepOnTracking = mSharedPrefs.getBoolean(getString(R.string.PrefsTrackingBeepKey), false);
		mCfgAutoPoiEnabled = mSharedPrefs.getBoolean(getString(R.string.PrefsAutoPoiEnabledKey), true);
		int searchdist = 50000;
		int alarmdist = 500;
		// Both values share one try, so a bad search distance also leaves the alarm distance at
		// its default; for example "abc" keeps 50000 and 500.
		try {
			searchdist = Integer.parseInt( mSharedPrefs.getString(getString(R.string.PrefsAutoPoiSearchDistKey),
																getString(R.string.PrefsAutoPoiSearchDistDefault)));
			alarmdist = Integer.parseInt( mSharedPrefs.getString(getString(R.string.PrefsAutoPoiAlarmDistKey),
					getString(R.string.PrefsAutoPoiAlarmDistDefault)));
		} catch (Exception ex) {
			Log.d("WalkingAboutServ","onCreate: ex:" + ex.getMessage());
		}
		mCfgAutoPoiSearchDist = searchdist;
		mCfgAutoPoiAlarmDist  = alarmdist;
		
		// Defaults used when a stored value is not a number; a failure on the first value also
		// leaves the second at its default.
		int mintime = 60;
		int mindist = 0;
		try {
			mintime = Integer.parseInt( mSharedPrefs.getString(getString(R.string.PrefsTrackingMinTimeKey), "60"));
			mindist = Integer.parseInt( mSharedPrefs.getString(getString(R.string.PrefsTrackingMinDistKey), "0"));
		} catch (Exception ex) {
			Log.d("WalkingAboutServ","onCreate: ex:" + ex.getMessage());
		}
		
		Log.d("WalkingAboutServ", String.format("onCreate: mintime:%d mindist:%d", mintime, mindist));
		
		// register intent receiver
		// (before the sensors start, so that their GPS broadcast reaches this service)
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED"));
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_GPS_CHANGED"));
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_LOC_CHANGED"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		// Sensors start only after the receiver is registered; they must be set up before
		// setMinTime, setMinDistance and onResume.
		mSensorsServ.onCreate(this, SensorsService.LOCATION | SensorsService.ORIENTATION);
		mSensorsServ.setMinTime(mintime);
		mSensorsServ.setMinDistance(mindist);
		mSensorsServ.onResume();
		mConnectionServ.onCreate(this, mLoginPrefs);
		// Must follow mConnectionServ.onCreate, which creates the HTTP manager whose originator id
		// tags all requests from this service.
		mHttpReqOrigin = mConnectionServ.getHttpMan().uniqueRequestOriginator();
		// The notification manager must be set before updateNotification or changeAppStatus run,
		// since both post the status notification.
		mNotificationMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification();
		// A location already known at start sets the LOCATION bit without waiting for a GPS
		// broadcast.
		if(mSensorsServ.hasLocation()) changeAppStatus(APP_STATUS_LOCATION, true);
		mTtsServ.onCreate(this);
		mTtsServ.setEnabled(true);
		
		// add our subsystems
		mSubSystems.add(new PowerAlarmSub());
		
		// oncreate called on all subsystems
		for (int i=0; i < mSubSystems.size(); i++) {
			// Subsystems get the default preferences here; the change listener is registered only
			// afterwards, so they are created before any change is forwarded to them.
			mSubSystems.get(i).onCreate(this, mSharedPrefs);
		}
		mSharedPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
		
		Log.d(LOG_CAT, "WalkingAboutServ.onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_CAT, String.format("WalkingAboutServ.onStartCommand flags:%d startid:%d", flags, startId));
		// we want to be sticky (run in background)
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_CAT, "WalkingAboutServ.onDestroy");
		// unregister intent receiver
		unregisterReceiver(mBroadRecv);
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
		// ondestroy called on all subsystems
		for (int i=mSubSystems.size()-1; i >= 0; i--) mSubSystems.get(i).onDestroy();
		mNotificationMan.cancel(NOTIF_SERVICE_STATUS);
		mTtsServ.onDestroy();
		mConnectionServ.onDestroy();
		// Sensor updates are paused before the sensor service is destroyed, mirroring onResume in
		// onCreate.
		mSensorsServ.onPause();
		mSensorsServ.onDestroy();
		super.onDestroy();
	}

	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WalkingAboutServ.this.onIntentReceived(intent);
		}
	};
	
	
	/**
	 * Dispatches on the action string; the HTTP and network broadcasts must carry their extras,
	 * since getExtras is used without a null check.
	 */
	private void onIntentReceived(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.talbetro.HTTP_REQUEST_OK")) {
			// The originator in the extra is passed on, but the handler pops only requests tagged
			// with this service's own id.
			onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), true);
		} else if (action.equals("com.talbetro.HTTP_REQUEST_KO")) {
			onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);
		} else if (action.equals("biz.velnovia.walking.WA_NET_CHANGED")) { 
			Bundle b = intent.getExtras();
			int status = b.getInt("E_NETSTATUS");
			onNetStatusChanged(status);
		} else if (action.equals("biz.velnovia.walking.WA_LOC_CHANGED")) {
			// new location
			onLocationChanged(getLocation());
		} else if (action.equals("biz.velnovia.walking.WA_GPS_CHANGED")) {
			Bundle b = intent.getExtras();
			int status = b.getInt("E_GPSSTATUS");
			// Only GPS_AVAILABLE sets the LOCATION bit; any other value clears it.
			changeAppStatus(APP_STATUS_LOCATION, status == SensorsService.GPS_AVAILABLE);
		}
	}

	/**
	 * The ONLINE bit is updated first, so the request methods below, which check it, see the new
	 * state.
	 */
	private void onNetStatusChanged(int status) {
		// Only NET_LOGGED_IN counts as online; any other value clears the ONLINE bit.
		changeAppStatus(APP_STATUS_ONLINE, status == ConnectionServ.NET_LOGGED_IN);
		if(appStatus(APP_STATUS_ONLINE)) {
			Log.d("WalkingAboutServ", "onIntentReceived: going online");
			if (mSelectedGroup > 0)
				requestAutoSubscribeGroup(mSelectedGroup); 
			// A full (not synthetic) friends update is queued on each transition to online.
			requestUpdateFriends(false);
			HttpdRequest req = mFilters.makeUpdateRequest();
			req.setOriginData(mHttpReqOrigin, REQTYP_POI_FILTERS, 0);
			mConnectionServ.getHttpMan().appendHiRequest(req);
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
	        String distkey = p.getString(getString(R.string.PrefsSearchDistanceKey),
	        							 getString(R.string.PrefsSearchDistanceDefault));
	        // Used when the stored search distance is not a number.
	        int distdef = 5000;
	        try {
	        	distdef = Integer.parseInt(distkey);
	        } catch (Exception ex) {
	        	Log.d("WalkingAboutActivity", "onCreate " + getString(R.string.PrefsSearchDistanceKey) + " " + ex.getMessage());
	        }
			// No text, no filter and level 0; requestUpdatePois also needs the LOCATION bit, so
			// without a GPS fix nothing is sent here.
			requestUpdatePois(null, distdef, -1, 0);
		}
	}

	/**
	 * Runs on each location broadcast; a null location is ignored entirely.
	 */
	private void onLocationChanged(Location loc) {
		if (loc != null) {
			// auto pois updates
			if (mCfgAutoPoiEnabled) {
				// nearby autopois cache update/synch
				if (mAutoPoiLastLoc == null || loc.distanceTo(mAutoPoiLastLoc) > mCfgAutoPoiSearchDist/2) {
					mAutoPoiLastLoc = loc;
					PoiList.makeUpdateAutoRequest(getHttpMan(), mHttpReqOrigin, mAutoPoiLastLoc, mCfgAutoPoiSearchDist);
				}
				// check for auto pois in this location
				if (mAutoPois.size() > 0) {
					mAutoPois.setReference(loc, null);
					for (int i=0; i < mAutoPois.size(); i++) {
						if (mAutoPois.get(i).getDistanceFromRef() < mCfgAutoPoiAlarmDist && !mAutoPois.get(i).isSignaled()) {
							mAutoPois.get(i).setSignaled(true);
							if (mTtsAssistant) {
								mTtsServ.speak("Poi automatico raggiunto: " + mAutoPois.get(i).getTitle(), true);
							}
							// The activity is started from a service, so it needs
							// FLAG_ACTIVITY_NEW_TASK; the POI id extra tells the details screen
							// what to show.
							Intent newintent = new Intent().setClass(this, PoiDetailsActivity.class);
							newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							newintent.putExtra("E_POIID", mAutoPois.get(i).getId());
							startActivity(newintent);
							break;
						}
					}
				}
			}			
			
			// update location references on local caches
			if (mPoisCache != null) {
				// The cache is re-referenced to the current location and orientation and sorted,
				// keeping it ordered as the user moves.
				mPoisCache.setReference(mSensorsServ.getLocation(), mSensorsServ.getOrientation());
				Collections.sort(mPoisCache);
			}
			
			
			// update on server side
			if (mConnectionServ.isLoggedIn() && mTrackingEnabled && 
			   (System.currentTimeMillis() - mTrackingLastTime > mSensorsServ.getMinTimeMills())) {
				mTrackingLastTime = System.currentTimeMillis();
				// node tracking
				requestInsertTracking(mSensorsServ.getLocation(), mSensorsServ.getOrientation());
			}
		}
	}

	/**
	 * Drains every processed request tagged with this service's originator, not only the one named
	 * in the broadcast; when status is false each popped request is discarded without handling.
	 */
	private void onHttpRequestReceived(int orgin, boolean status) {
		// unstack requests
		while (true) {
			HttpdRequest req = mConnectionServ.getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
			if (req == null) {
				break;
			}
			
			if (status) {
				try {
					switch(req.getOriginType()) {
					case REQTYP_FRIENDS:
						// A reply that fails to parse queues another full friends request, but the
						// cache is still marked valid below.
						if (!mFriendsCache.parseServerResponse(req.getJson())) requestUpdateFriends(false);
						mFriendsCacheInvalid = false;
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mFriendsCache.size() + " users");
						// send intents
						sendBroadcast(new Intent(INTENT_FRIENDSUP));
						// call users image request to update icons
						requestUpdateFriendsImages();
						break;
					case REQTYP_FRIEND_IMAGE:
						// The sub-type carries the friend id set in requestUpdateFriendsImages; a
						// friend no longer in the cache is skipped.
						Friend friend = mFriendsCache.findById(req.getOriginSubType());
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received image for user:" +req.getOriginSubType()+" found:"+ (friend != null));
						if (friend != null) {
							friend.setIcon(req.getBitmap());
							sendBroadcast(new Intent(INTENT_FRIENDSUP));
						}
						break;
					case REQTYP_POIS:
						mPoisCache.parseServerResponse(req.getJson());
						// Distances and order are set only when a location is known; otherwise the
						// list keeps server order.
						if (mSensorsServ.hasLocation()) {
							mPoisCache.setReference(mSensorsServ.getLocation(), mSensorsServ.getOrientation());
							Collections.sort(mPoisCache);
						}
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mPoisCache.size() + " pois");
						// send intents
						sendBroadcast(new Intent(INTENT_POISUP));
						break;
					case REQTYP_POI_FILTERS:
						mSelectedFilter = -1;
						mFilters.parseServerResponse(req.getJson());
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mFilters.size() + " filters");
						break;
					case REQTYP_POI_AUTO:
						mAutoPois.parseServerResponse(req.getJson());
						break;
					}
					
				} catch (JSONException ex) {
					Log.d("WalkingAboutServ", "onHttpRequestReceived: json ex " + ex.getMessage());
				}
			}	
		}	// while (true)
	}
	
	/**
	 * Resumes or pauses sensor updates without touching the status bits; those change only through
	 * the GPS broadcast.
	 */
	public void enableLocation(boolean enabled) {
		if (enabled) {
			mSensorsServ.onResume();
		} else {
			mSensorsServ.onPause();
		}
	}
	
	// application status operations
	public boolean appStatus(int flag) {
		// True when any bit of the flag is set; the flags here are single bits, so this tests that
		// bit.
		return (mAppStatus & flag) > 0;
	}
	public void changeAppStatus(int flag, boolean enabled) {
		if (enabled) mAppStatus |= flag;
		else {
			// A flag is removed only when all its bits are set: with status 3, clearing ONLINE (1)
			// gives 2; with status 2 it does nothing. Enabling uses OR, so setting a bit twice is
			// harmless.
			if ((mAppStatus & flag) == flag) mAppStatus -= flag;
		}
		// The notification is refreshed on every call, even when the status did not change.
		updateNotification();
	}

	// =============================================================================
	// http manager requests
	// =============================================================================
	
	public void requestUpdateFriends(boolean synt)
	{
		// The friends list builds the request; synt is passed straight to it.
		HttpdRequest req = mFriendsCache.makeUpdateRequest(synt);
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQTYP_FRIENDS);
		mConnectionServ.getHttpMan().appendHiRequest(req);
	}
	
	public void requestUpdateFriendsImages() {
		for (int i=0; i < mFriendsCache.size(); i++) {
			if (!mFriendsCache.get(i).hasIcon()) {
				int friendid = mFriendsCache.get(i).getIconId();
				// The image is fetched by the friend's icon id, while the friend id goes into the
				// sub-type so the reply can find the friend.
				HttpdRequest req = mFriendsCache.makeUpdateImageRequest(friendid);
				req.setOrigin(mHttpReqOrigin);
				req.setOriginType(REQTYP_FRIEND_IMAGE);
				req.setOriginSubType(mFriendsCache.get(i).getId());
				mConnectionServ.getHttpMan().appendLoRequest(req);	// make it low priority
			}
		}
	}
	
	public void requestUpdatePoisImages() {
		for (int i=0; i < mPoisCache.size(); i++) {
			;
		}
	}

	
	/**
	 * Needs both ONLINE and LOCATION; when they hold, the cache is emptied and listeners are told
	 * before the new request is queued, so screens clear even if no location is available yet.
	 */
	public void requestUpdatePois(String text, int distance, int filter, int level){ 
		if(appStatus(APP_STATUS_ONLINE) && appStatus(APP_STATUS_LOCATION)) {
			Log.d("WalkingAboutServ", "requestUpdatePois dist:" + distance);
			mPoisCache.clear();	// clear cache
			sendBroadcast(new Intent(INTENT_POISUP));	// force update (events etc)
			Location loc = mSensorsServ.getLocation();
			if (loc != null) {
				HttpdRequest req = mPoisCache.makeUpdateRequest(loc.getLatitude(),
						loc.getLongitude(), distance, 0, mSelectedGroup, text, filter, level);
				req.setOrigin(mHttpReqOrigin);
				req.setOriginType(REQTYP_POIS);
				mConnectionServ.getHttpMan().appendHiRequest(req);
			}
		}
	}
	
	public void requestAutoSubscribeGroup(int group){ 
		if(appStatus(APP_STATUS_ONLINE)) {
			Log.d("WalkingAboutServ", "requestAutoSubscribeGroup " + group);
			// Queued with the tracking type, which onHttpRequestReceived has no case for, so its
			// reply is popped and dropped.
			String extra = "d1=" + group;
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("group", "null", "autosubscribe", extra));
			req.setOrigin(mHttpReqOrigin);
			req.setOriginType(REQTYP_TRACKING);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	/**
	 * Queued only when online with a location; loc and ori must be non-null, as their getters are
	 * called directly.
	 */
	public void requestInsertTracking(Location loc, Orientation ori) {
		if(appStatus(APP_STATUS_ONLINE) && appStatus(APP_STATUS_LOCATION)) {
			Log.d("WalkingAboutServ", "requestInsertTracking");
			String extra = "typ=TR&lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude() +
						   "&alt=" + loc.getAltitude() + "&acc=" + loc.getAccuracy();
			// Orientation is sent as azimuth, pitch and roll in the dir, ele and unk parameters.
			extra += "&dir=" + ori.getAzimuth() + "&ele=" + ori.getPitch() + "&unk=" + ori.getRoll() ;
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geolocalize", "ftracking", null, extra));
			req.setOrigin(mHttpReqOrigin);
			req.setOriginType(REQTYP_TRACKING);
			mConnectionServ.getHttpMan().appendHiRequest(req);
			// signal
			if (mCfgBeepOnTracking) beep();
		}
	}
	
	/**
	 * Queued only while the ONLINE bit is clear; an origin of 0 tags the request with this
	 * service's id, any other value with the caller's, so the caller can pop the reply itself.
	 */
	public void requestCheckMailExists(String address, int origin) {
		if (!appStatus(APP_STATUS_ONLINE)) {
			Log.d("WalkingAboutServ", "requestCheckMailExists addr:" + address);
			// The address is URL-encoded before going into the query string.
			String extra = "addr=" + Uri.encode(address);
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestApiUrl("user/checkFreeEmail", extra));
			req.setOrigin((origin==0) ? mHttpReqOrigin : origin);
			req.setOriginType(REQTYP_USER_MAIL);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	public void requestRegisterUser(String address, String password, int origin) {
		// Same online check and origin rule as requestCheckMailExists.
		if (!appStatus(APP_STATUS_ONLINE)) {
			Log.d("WalkingAboutServ", "requestRegisterUser addr:" + address);
			// POST, so that the password travels in the body and not in the url
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestApiUrl("user/registerUser", null));
			req.setMethod(HttpdRequest.METHOD_POST);
			req.putPostNameValue("addr", address);
			req.putPostNameValue("pass", password);
			req.setOrigin((origin==0) ? mHttpReqOrigin : origin);
			req.setOriginType(REQTYP_USER_REGISTER);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	
	
	// notifications management
	
	// update the status notification to reflect the application status
	private void updateNotification() {
		// Exactly one status bit set shows the online text and the middle icon; both set show
		// operative, neither shows offline.
		int icon = 0;
		String text = null;
		if(appStatus(APP_STATUS_LOCATION) && appStatus(APP_STATUS_ONLINE)) {
			icon = R.drawable.icona_wa_1;
			text = getString(R.string.ServNotifStatusOperative);
		}
		else if(!appStatus(APP_STATUS_LOCATION) &&  !appStatus(APP_STATUS_ONLINE)) {
			icon = R.drawable.icona_wa_3;
			text = getString(R.string.ServNotifStatusOffline);
		}
		else {
			icon = R.drawable.icona_wa_2;
			text = getString(R.string.ServNotifStatusOnline);
		}
		PendingIntent contentIntent = null;
		// The notification and its PendingIntent to the main activity are built once; later
		// updates reuse the stored contentIntent and only change icon and text.
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.icona_wa_3,
										 getString(R.string.SysAppName),
										 System.currentTimeMillis());
			Intent notificationintent = new Intent(this, WalkingAboutActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, notificationintent, 0);
		} else contentIntent = mNotification.contentIntent;
		mNotification.icon = icon;
		mNotification.setLatestEventInfo(this, getString(R.string.SysAppName), text, contentIntent);
		// Posting with the same id replaces the visible notification rather than adding a new one.
		mNotificationMan.notify(NOTIF_SERVICE_STATUS, mNotification);
	}
	
	
	// make a one time sound
	public void beep() {
		// A new player is created on each call; the previous one is released first.
		if (mMediaPlay != null)
			mMediaPlay.release();
		mMediaPlay = MediaPlayer.create(this, R.raw.beep);
		mMediaPlay.setLooping(false);
		mMediaPlay.start();
	}
	
}
