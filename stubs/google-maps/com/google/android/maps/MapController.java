/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
 * only the members that the app calls, so that its map page runs. It draws no map.
 */
package com.google.android.maps;

/** Moves a MapView: keeps the centre and the zoom it is given. */
public class MapController {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mCenter = point;
		mMapView.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.postInvalidate();
		return mZoom;
	}
}
