/*
 * Map overlay with one marker for each friend holding a current location; tapping a marker hands
 * that Friend to the activity. Items are copied once in the constructor, so later changes to the
 * list are not picked up here, and populate must come after pItems is filled because
 * ItemizedOverlay then reads size and createItem.
 */
package biz.velnovia.wa_lib.friends;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class FriendsOverlay extends ItemizedOverlay<OverlayFriend> 
{
	private WalkingAboutActivity pActivity = null;
	Drawable pMarker = null;
	List<OverlayFriend> pItems = new ArrayList<OverlayFriend>();
	
	public FriendsOverlay(WalkingAboutActivity activity, FriendsList items, Drawable marker)
	{
		super(marker);
		pActivity = activity;
		pMarker = marker;
		//Inizializza la lista degli amici
		for (int i = 0; i < items.size(); ++i)
		{
			// Friends without a position are skipped, so overlay indexes need not match list
			// indexes.
			if (items.get(i).getLocation(true) != null)
				pItems.add(new OverlayFriend(items.get(i)));
		}
		//Associa dinamicamente all'overlay la lista di amici
		populate();
	}
	
	@Override
	protected OverlayFriend createItem(int i) 
	{
		return pItems.get(i);
	}

	@Override
	public int size() 
	{
		return pItems.size();
	}
	
	@Override
	public void draw(Canvas canvas,  MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);  
		boundCenterBottom( pMarker );
	}
	
	@Override
	protected boolean onTap(int i) 
	{
		// i indexes pItems, so the Friend is taken from the item rather than from the list by
		// position.
		Log.d("FriendsOverlay", "onTap on item " + i);
		//Richiama l'attivita' per notificare l'avvenuta selezione
		pActivity.onFriendTapped(pItems.get(i).getFriend());
		return super.onTap(i);
	}
}
