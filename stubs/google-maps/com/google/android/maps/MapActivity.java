/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
 * only the members that the app calls, so that its map page runs. It draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that holds a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
