/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
 * only the members that the app calls, so that its map page runs. It draws no map.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of markers, taken from createItem for 0..size()-1 by populate. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** A tap at a marker's point taps that marker. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < mItems.size(); i++)
			if (mItems.get(i).getPoint().equals(p))
				return onTap(i);
		return false;
	}

	/** Bounds the marker so that its bottom centre stands on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
