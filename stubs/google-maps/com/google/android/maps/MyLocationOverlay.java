/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
 * only the members that the app calls, so that its map page runs. It draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Follows the LocationManager's GPS fixes while enabled; runs the first-fix jobs on the first one. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final List<Runnable> mFirstFix = new ArrayList<Runnable>();
	private GeoPoint mMyLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return false;
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			onLocationChanged(last);
		return true;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	/** Runs at once when a fix is known, else at the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (mMyLocation != null) {
			runnable.run();
			return true;
		}
		mFirstFix.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		List<Runnable> jobs = new ArrayList<Runnable>(mFirstFix);
		mFirstFix.clear();
		for (Runnable job : jobs)
			job.run();
		mMapView.postInvalidate();
	}
}
