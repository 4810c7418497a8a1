/*
 * Drives the friends page of a logged-in user against the server: the row texts, the row actions
 * that center the map, start navigation and write a mail, and a periodic refresh that picks up a
 * position another user posts through AppHost.serverCall. Row texts are matched with regexes
 * because the distance and elapsed time depend on the fix and the clock.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapView;
import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * getView with a null convertView builds a fresh row, and the text sits in the row layout's
	 * second child.
	 */
	static String row(ListView list, int i) {
		LinearLayout r = (LinearLayout) list.getAdapter().getView(i, null, list);
		return ((TextView) r.getChildAt(1)).getText().toString();
	}

	/**
	 * The list order is not fixed, so positions are looked up by friend id; with two friends the
	 * other row is at 1 minus this index.
	 */
	static int indexOf(WalkingAboutServ s, int id) {
		return s.getFriends().findIndexById(id);
	}

	@Test
	public void theListWithStatusDistanceAndIconsAndItsActions() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		WalkingAboutServ s = a.getService();
		AppHost.fix(40.8518, 14.2681);
		AppHost.showPage(a, R.id.Page3SelectDialog);
		ListView list = (ListView) a.findViewById(R.id.MainFriendsList);
		// The friends' icons load after the list fills, so this waits for both before reading
		// rows.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 2 && s.getFriends().get(0).hasIcon() && s.getFriends().get(1).hasIcon());
		int anna = indexOf(s, 3);
		// The km part is optional, so both "Dist: 1km 250m" and "Dist: 250m" match.
		assertTrue(row(list, anna), row(list, anna).matches("Anna Bianchi \\(tracking\\)\nDist: (\\d+km )?\\d+m Elapsed: 0h \\d+m \\d+s"));
		assertTrue(row(list, 1 - anna).matches("Luca Verdi \\((offline|online)\\)\n"));

		list.performItemClick(null, anna, anna);
		// The second action centers the map on the friend's position.
		AppHost.chooseItem(1);
		Friend friend = s.getFriends().get(anna);
		assertEquals(friend.getGeoPoint(), ((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());
		list.performItemClick(null, anna, anna);
		// The third action starts navigation with the friend's latitude and longitude in the
		// intent data.
		AppHost.chooseItem(2);
		assertEquals("google.navigation:q=" + friend.getLocation().getLatitude() + "," + friend.getLocation().getLongitude(),
				shadowOf(a).getNextStartedActivity().getDataString());

		list.performItemClick(null, anna, anna);
		AppHost.chooseItem(0);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Anna Bianchi", ((TextView) editor.findViewById(R.id.DlgMailWriteTo)).getText().toString());
		// nanoTime makes the subject unique, so the inbox check below cannot match a mail from an
		// earlier run.
		String subject = "Pranzo " + System.nanoTime();
		((EditText) editor.findViewById(R.id.DlgMailWriteSubject)).setText(subject);
		((EditText) editor.findViewById(R.id.DlgMailWriteText)).setText("Alle 13?");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The mail counts as sent only once the recipient's inbox, fetched as the recipient, holds
		// the subject.
		AppHost.idleUntil(() -> AppHost.serverCall("anna@example.com", "anna", "m=email&p=get_inbox&d1=0").contains(subject));
	}

	@Test
	public void theMinutesSummaryRefreshBringsAFriendsNewPosition() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		WalkingAboutServ s = a.getService();
		AppHost.idleUntil(() -> s.isFriendsCacheValid());
		// The remainder adds up to 0.00999, so each run is likely to post a position that differs
		// from the one the app already holds.
		float lat = 40.86f + (System.nanoTime() % 1000) / 1e5f;
		AppHost.serverCall("anna@example.com", "anna", "m=geolocalize&p=ftracking&typ=TR&lat=" + lat
				+ "&lng=14.28&alt=0&acc=5&dir=0&ele=0&unk=0");
		// Each check advances the main looper clock by 10 s so that the app's refresh timer fires,
		// while idleUntil's 15 s wall-clock limit still ends the wait.
		AppHost.idleUntil(() -> {
			AppHost.idleFor(10000);
			return s.getFriends().findById(3).getLocation().getLatitude() == lat;
		});
		assertEquals(14.28f, s.getFriends().findById(3).getLocation().getLongitude(), 0);
	}
}
