/*
 * Shows one friend as a list row: an icon beside a text with name, status and, when a position is
 * known, distance and age of that position. Views are built once; display refills both, so a
 * reused row takes on the new friend's data.
 */
package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.walkingaboutlib.R;

public class FriendRenderer extends LinearLayout
{
	private ImageView pIcon;
	private TextView pText = null;
	
	public FriendRenderer(Context context)
	{
		super(context);
		pIcon = new ImageView(context);
		pIcon.setImageResource(R.drawable.icon);
		addView(pIcon);
		pText = new TextView(context);
		pText.setText("Pippo pippo");
		addView(pText);
	}
	
	public void display(Friend friend, Location myloc)
	{
		// Location time is kept in seconds since the Epoch, so the clock in milliseconds is
		// divided by 1000 to match.
		int timeElapsed = (int)(System.currentTimeMillis() / 1000) - friend.getLocationTime();
		String textstr = friend.getName() + " (" + friend.getStatusString(true) + ")\n";
		if (friend.getIcon() != null) {
			pIcon.setImageBitmap(friend.getIcon());	
		} else {
			// a recycled row shows no earlier friend's icon
			pIcon.setImageResource(R.drawable.icon);
		}
		if (friend.getLocation(true) != null) {
			if (myloc != null) {
				textstr += "Dist: " + Costants.writeDistance( myloc.distanceTo(friend.getLocation(true)) );
			}
			// 100 * 60 * 60 is 360000 seconds, that is 100 hours; older positions show "-" instead
			// of a time.
			if (timeElapsed > 100 * 60 * 60)
				textstr += " Elapsed: -";
			else
				textstr += " Elapsed: " + Costants.writeTimeElapsed(timeElapsed);
		}
		pText.setText(textstr);
	}
}
