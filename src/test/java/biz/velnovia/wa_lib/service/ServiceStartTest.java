package biz.velnovia.wa_lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import biz.velnovia.wa_lib.AppHost;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	@Test
	public void appStartsServiceWhichPostsItsStatusNotification() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Napoli99App);
		assertEquals(WalkingAboutServ.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.PrefsTrackingAwakeKey), true).commit();

		WalkingAboutServ serv = Robolectric.buildService(WalkingAboutServ.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the sensors, started, announce the GPS: one of the two status bits
		Notification n = shadowOf(nm).getNotification(65432);
		assertEquals(R.drawable.icona_wa_2, n.icon);
		assertEquals(app.getString(R.string.ServNotifStatusOnline), shadowOf(n).getContentText());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// a tap on it opens the main screen
		assertNotNull(app.getPackageManager().resolveActivity(shadowOf(n.contentIntent).getSavedIntent(), 0));
		serv.onDestroy();
	}

	@Test
	public void withEveryLocationProviderOffTheGpsIsNotAnnounced() {
		LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		WalkingAboutServ serv = Robolectric.buildService(WalkingAboutServ.class).create().get();
		assertFalse(serv.appStatus(serv.APP_STATUS_LOCATION));
	}

	@Test
	public void onAnOnlineWifiOnlyTabletTheServiceLogsInWithTheSavedCredentials() {
		AppHost.waitForServer();
		AppHost.saveCredentials("luca@example.com", "luca");
		AppHost.setNetwork(true);
		// no mobile radio
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		WalkingAboutServ serv = Robolectric.buildService(WalkingAboutServ.class).create().get();
		AppHost.idleUntil(() -> serv.getConnectionServ().isLoggedIn());
		assertEquals("Luca Verdi", serv.getConnectionServ().getUserDescription());
	}
}
