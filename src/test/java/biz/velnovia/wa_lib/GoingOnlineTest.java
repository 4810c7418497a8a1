/*
 * Checks the service after login: friends, filters and POIs are loaded, the main screen flips to
 * the map by itself, and the status notification shows the online icon. It also checks that losing
 * the network logs the service out and that regaining it logs in again, both seen through that
 * icon.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoingOnlineTest {

	/**
	 * Returns the icon of the notification the service posts under this id, which the tests use as
	 * the connection state.
	 */
	static int statusIcon() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(65432).icon;
	}

	@Test
	public void goingOnlineLoadsFriendsFiltersAndTheGroupsPoisAndShowsTheMap() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		WalkingAboutServ s = a.getService();
		AppHost.idleUntil(() -> s.isFriendsCacheValid() && s.getFilters().size() > 0 && s.getPois().size() > 0);
		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.MainViewFlipper);
		// Once online, the app flips to the map page without any tap; endFlip then completes the
		// animation.
		AppHost.idleUntil(() -> f.getDisplayedChild() == WalkingAboutActivity.FLIP_PAGE_MAP);
		AppHost.endFlip(f);
		assertEquals(2, s.getFriends().size());
		assertEquals("Arte", s.getFilters().get(0).getName());
		// None of the loaded POIs may carry this title.
		for (Poi p : s.getPois())
			assertFalse(p.getTitle(), p.getTitle().equals("Colosseo"));
		assertEquals(R.drawable.icona_wa_1, statusIcon());
	}

	@Test
	public void theNetworkGoesAndComesBackAndTheAppLogsInAgain() {
		Napoli99Activity a = AppHost.startApp().get();
		// Logs in through the home dialog, so this test does not rely on saved credentials.
		HomeLoginTest.fillAndAccept(a, R.id.PreLoginOldUser, HomeLoginTest.LOGIN, "anna@example.com", "anna");
		WalkingAboutServ s = a.getService();
		AppHost.idleUntil(() -> statusIcon() == R.drawable.icona_wa_1);
		AppHost.setNetwork(false);
		// The offline icon appears only after the service handles the broadcast sent by
		// setNetwork.
		AppHost.idleUntil(() -> statusIcon() == R.drawable.icona_wa_2);
		assertFalse(s.getConnectionServ().isLoggedIn());
		AppHost.setNetwork(true);
		AppHost.idleUntil(() -> s.getConnectionServ().isLoggedIn());
		AppHost.idleUntil(() -> statusIcon() == R.drawable.icona_wa_1);
		assertTrue(s.appStatus(s.APP_STATUS_ONLINE));
	}
}
