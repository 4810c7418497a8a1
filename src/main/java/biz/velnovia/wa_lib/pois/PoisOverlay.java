/*
 * Puts the POIs of a PoiList on a map as markers and reports taps to the activity. The constructor
 * builds one OverlayItem per POI with a location, keeping a parallel list so a tapped item's index
 * leads back to its Poi; populate then hands the items to ItemizedOverlay.
 */
package biz.velnovia.wa_lib.pois;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class PoisOverlay extends ItemizedOverlay<OverlayItem> {
	//gestione degli item da visualizzare sulla mappa
	
	private WalkingAboutActivity	pActivity =null;
	private Drawable				pMarker =null;
	private PoiList					pPois =null;
	private List<OverlayItem>		pItems =new ArrayList<OverlayItem>();
	//poi corrispondenti, per indice, agli item della mappa
	private List<Poi>				pItemPois =new ArrayList<Poi>();
	
	public PoisOverlay(WalkingAboutActivity activity, PoiList pois, Drawable defaultMarker) {
		super(defaultMarker);
		pActivity =activity;
		pPois =pois;
		pMarker =defaultMarker;
		
		//costruisce la lista dei marcatori
		if (pois!=null) {
			// POIs with no location are skipped, so item indexes can differ from list indexes: if
			// poi 0 has no location, item 0 is poi 1.
			for (int i=0;i<pois.size();i++) {
				if (pois.get(i).getLocation()!=null) {
					pItems.add(new OverlayItem(pois.get(i).getGeoPoint(),"UN",pois.get(i).getTitle()));
					pItems.get(pItems.size()-1).setMarker(defaultMarker);
					pItemPois.add(pois.get(i));
				}
			}
		}
			
		// Must follow the filling of pItems, since ItemizedOverlay reads size and createItem here;
		// called earlier, no marker would show.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return pItems.get(i);
	}

	@Override
	public int size() {
		return pItems.size();
	}
	
	@Override
  	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		//disegna l'overlay aggiustando prima i limiti del marker
        boundCenterBottom(pMarker);
        
        super.draw(canvas, mapView, shadow);
    }

	@Override
	protected boolean onTap(int index) {
	    //notifica all'activity il poi selezionato
	    Log.d("PoisOverlay","onTap on item "+index);
	    // Returning true marks the tap as handled.
	    pActivity.onPoiTapped(pItemPois.get(index));
	    return true ;
	}
	
}
