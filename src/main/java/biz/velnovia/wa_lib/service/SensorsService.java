/*
 * Wraps Android location updates, the orientation sensor and the vibrator for a host that forwards
 * its lifecycle calls to this object. onCreate reads the LOCATION and ORIENTATION bit flags and
 * fetches only the managers those flags need. onResume picks the best fine and coarse providers,
 * registers this object for updates and broadcasts whether GPS is available; onPause unregisters.
 * Incoming fixes replace the held location by provider, accuracy and age rules, and then an intent
 * is broadcast so receivers can call getLocation. onCreate must run before onResume, because
 * onResume uses the managers that onCreate obtains.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.talbetro.utils.Orientation;

public class SensorsService implements LocationListener, SensorEventListener {
	final public static String EXTRA_GPS_STATUS = "E_GPSSTATUS";
	final public static String INTENT_LOCCHANGED = "biz.velnovia.walking.WA_LOC_CHANGED";
	final public static String INTENT_GPSCHANGED = "biz.velnovia.walking.WA_GPS_CHANGED";
	final public static int GPS_AVAILABLE = 0;
	final public static int GPS_NOTAVAILABLE = 1;

	private Context mContext = null;
	/**
	 * These are bit flags combined in the sensors argument of onCreate; for example LOCATION |
	 * ORIENTATION = 3 enables both.
	 */
	final public static int LOCATION = 1;
	final public static int ORIENTATION = 2;
	private int mSensors = 0;

	private LocationManager mLocationMan = null;
	private Location mGpsLocation;
	private String mGpsFineProvider = null;
	private String mGpsCoarseProvider = null;

	private SensorManager mSensorMan = null;
	private Sensor mSensor = null;
	private Orientation mOrientation = null;

	private int mLocationMinDist = 0;
	/**
	 * The value is in milliseconds, while setMinTime takes seconds. A new value reaches the
	 * providers only on the next onResume, and onLocationChanged doubles it as an age limit.
	 */
	private int mLocationMinTime = 60 * 1000; // ms

	private Vibrator mVibratorService = null;

	/*
	 * Service
	 */
	protected void onCreate(Context context, int sensors) {
		mSensors = sensors;
		mContext = context;

		// location
		if ((mSensors & LOCATION) != 0) {
			mLocationMan = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}

		// compass
		if ((mSensors & ORIENTATION) != 0) {
			// An existing Orientation object is reused when onCreate runs again, so references
			// already returned by getOrientation still receive updates.
			if (mOrientation == null)
				mOrientation = new Orientation();

			mSensorMan = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			// This can be null on a device without the sensor; onResume and onPause then skip
			// registering the listener.
			mSensor = mSensorMan.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}

		mVibratorService = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void onResume() {
		if ((mSensors & LOCATION) != 0) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// With enabledOnly set to true, getBestProvider returns null when no enabled provider
			// matches; that null is what hasGpsProvider later reports as unavailable.
			mGpsFineProvider = mLocationMan.getBestProvider(criteria, true);
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			mGpsCoarseProvider = mLocationMan.getBestProvider(criteria, true);

			if (mGpsFineProvider != null) {
				mLocationMan.requestLocationUpdates(mGpsFineProvider,
						mLocationMinTime, mLocationMinDist, this);
				mGpsLocation = mLocationMan
						.getLastKnownLocation(mGpsFineProvider);
			}
			// The coarse lookup runs second. When a coarse provider has a last known location,
			// it replaces the one read from the fine provider.
			if (mGpsCoarseProvider != null) {
				mLocationMan.requestLocationUpdates(mGpsCoarseProvider,
						mLocationMinTime, mLocationMinDist, this);
				Location coarse = mLocationMan
						.getLastKnownLocation(mGpsCoarseProvider);
				if (coarse != null)
					mGpsLocation = coarse;
			}
			Log.d("SensorsService", String.format("onResume fine:%s coarse:%s lastknow:%b", mGpsFineProvider, mGpsCoarseProvider, mGpsLocation != null));

			// This is sent whenever LOCATION is enabled: available only when a provider was found.
			Intent gpsIntent = new Intent(INTENT_GPSCHANGED).putExtra(
					EXTRA_GPS_STATUS, hasGpsProvider() ? GPS_AVAILABLE : GPS_NOTAVAILABLE);
			mContext.sendBroadcast(gpsIntent);
		}

		if ((mSensorMan != null) && (mSensor != null)
				&& ((mSensors & ORIENTATION) != 0)) {
			mSensorMan.registerListener(this, mSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void onPause() {
		Log.d("SensorsService", "onPause");

		// removeUpdates detaches this listener from the fine and coarse providers in a single
		// call.
		if (mLocationMan != null)
			mLocationMan.removeUpdates(this);
		if ((mSensorMan != null) && (mSensor != null)
				&& ((mSensors & ORIENTATION) != 0))
			mSensorMan.unregisterListener(this);
	}

	public void onDestroy() {
		Log.d("SensorsService", "onDestroy");

		// Because mLocationMan is cleared here, onCreate must run again before any later onResume
		// that has LOCATION set.
		mLocationMan = null;
		mSensorMan = null;
	}

	/*
	 * location
	 */
	@Override
	public void onLocationChanged(Location loc) {
		Log.d("SensorsService", "onLocationChanged location: prov:"
				+ loc.getProvider() + " lat:" + loc.getLatitude() + " lng:"
				+ loc.getLongitude() + " acc:" + loc.getAccuracy());

		// The first fix is always taken. After that, a fix from the held provider always wins; a
		// fix from another provider wins only if it is more accurate or more than twice the min
		// time newer. For example, with 60000 ms a worse coarse fix arriving 90000 ms after a fine
		// one is dropped, but at 130000 ms it is taken.
		boolean changeit = true;
		if (mGpsLocation != null) {
			if (loc.getProvider().equals(mGpsLocation.getProvider()))
				changeit = true;
			else {
				if ((loc.getAccuracy() < mGpsLocation.getAccuracy()))
					changeit = true;
				else if ((loc.getTime() - mGpsLocation.getTime()) > mLocationMinTime * 2)
					changeit = true;
				else
					changeit = false;
			}
		}

		if (changeit) {
			mGpsLocation = loc;
			// The intent carries no data; receivers read the new fix through getLocation.
			mContext.sendBroadcast(new Intent(INTENT_LOCCHANGED));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("SensorsService",
				String.format("onStatusChanged prov:%s status:%d", provider,
						status));
	}

	public boolean hasLocation() {
		return mGpsLocation != null;
	}

	public Location getLocation() {
		return mGpsLocation;
	}

	public void setMinDistance(int mindistance) {
		mLocationMinDist = mindistance;
	}

	/**
	 * This returns milliseconds even though setMinTime takes seconds; setMinTime(30) makes it
	 * return 30000.
	 */
	public long getMinTimeMills() {
		return mLocationMinTime;
	}

	public void setMinTime(int mintime) {
		mLocationMinTime = mintime * 1000;
	}

	public boolean hasOrientation() {
		return mOrientation != null;
	}

	public Orientation getOrientation() {
		return mOrientation;
	}

	private boolean hasGpsProvider() {
		return mGpsCoarseProvider != null || mGpsFineProvider != null;
	}

	/* Sensors */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d("SensorsService", String.format("onAccuracyChanged accuracy:%d", accuracy));
	}

	/**
	 * The listener is registered only in onResume under the ORIENTATION flag, and onCreate sets
	 * mOrientation under that same flag.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// convert the (rotation) values to a compass like orientation
		mOrientation.setFromSensors(event.values);
	}

	public void vibrate(int milliseconds) {
		// The vibrator is fetched in onCreate whatever the flags are, so this depends only on
		// onCreate having run.
		mVibratorService.vibrate(milliseconds);
	}
}
