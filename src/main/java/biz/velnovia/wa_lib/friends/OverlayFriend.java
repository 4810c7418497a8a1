/*
 * Map item carrying a friend's current point and name, keeping the Friend so a tap can return it.
 */
package biz.velnovia.wa_lib.friends;

import com.google.android.maps.OverlayItem;

public class OverlayFriend extends OverlayItem
{
	private Friend pFriend = null;
	
	public OverlayFriend(Friend friend)
	{
		super(friend.getGeoPoint(), friend.getName(), "");
	    pFriend = friend;
	}
	
	public Friend getFriend()
	{
		return pFriend;
	}
}
