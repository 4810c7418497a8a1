/*
 * Exercises what can be done with POIs from the main screen. It covers the list's action menu, the
 * directions arrow and vibration as the heading turns, and the map marker popups for POIs and
 * friends. It also covers centring the map on the own position, the spoken answer to the
 * what-is-this button, and an automatic POI that is reached by a fix. onPoiPage gives each test a
 * main screen with the POI list loaded. tapPoi opens a row's menu and picks an action, and compass
 * reports which arrow drawable the directions button shows.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PoiActionsTest {

	/** The main screen online, on the POI page, with the whole group's list. */
	static Napoli99Activity onPoiPage() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		// Four is the size of the group list the server is expected to return. Waiting for it
		// keeps later lookups by index, such as get(3), valid.
		AppHost.idleUntil(() -> a.getService().getPois().size() == 4);
		AppHost.showPage(a, R.id.Page2SelectDialog);
		return a;
	}

	/** Taps the POI with that title in the list and picks an action. */
	static Poi tapPoi(Napoli99Activity a, String title, int action) {
		ListView list = (ListView) a.findViewById(R.id.MainPoisListView);
		// Rows are counted from the adapter but titles are matched in the service's list, so both
		// must hold the POIs in the same order. The action is a menu index, as the tests show: 0
		// details, 1 map, 2 navigation, 3 directions.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (a.getService().getPois().get(i).getTitle().equals(title)) {
				list.performItemClick(null, i, i);
				AppHost.chooseItem(action);
				return a.getService().getPois().get(i);
			}
		// No row with that title fails the test, with the title as the message.
		throw new AssertionError(title);
	}

	static int compass(Napoli99Activity a) {
		// Returns the resource id the button's image was created from, for comparison with the
		// R.drawable arrow ids.
		return shadowOf(((ImageButton) a.findViewById(R.id.MainGetDirCompass)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailsMapAndDriveToFromTheList() {
		Napoli99Activity a = onPoiPage();
		Poi castel = tapPoi(a, "Castel Nuovo", 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The POI id travels in E_POIID, and 0 is returned when the extra is missing.
		assertEquals(castel.getId(), details.getIntExtra(PoiDetailsActivity.E_POIID, 0));

		tapPoi(a, "Castel Nuovo", 1);
		assertEquals(castel.getGeoPoint(), ((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());

		AppHost.showPage(a, R.id.Page2SelectDialog);
		tapPoi(a, "Castel Nuovo", 2);
		// The navigation uri carries the POI's latitude and longitude as plain decimals.
		assertEquals("google.navigation:q=40.8384,14.2527", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void directionsTurnTheArrowAndVibrateWhenAhead() {
		Napoli99Activity a = onPoiPage();
		WalkingAboutServ s = a.getService();
		Poi duomo = tapPoi(a, "Duomo di Napoli", 3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.MainGetDirTitle)).getText().toString().startsWith("Duomo di Napoli\nDist:"));
		// Lets pending work run before the bearing and the starting arrow are read.
		AppHost.idleFor(2500);
		float bearing = duomo.getBearingFromRef();
		assertEquals(R.drawable.arrow_left, compass(a));

		// Heading relative to the POI's bearing picks the arrow. At bearing plus 10 it is
		// arrow_lowleft, at bearing minus 30 it is arrow_right, and at the bearing itself it is
		// arrow_up with the vibrator running.
		AppHost.turnTo(s, bearing + 10);
		AppHost.idleFor(1000);
		assertEquals(R.drawable.arrow_lowleft, compass(a));
		AppHost.turnTo(s, bearing - 30);
		AppHost.idleFor(1000);
		assertEquals(R.drawable.arrow_right, compass(a));
		AppHost.turnTo(s, bearing);
		AppHost.idleFor(1000);
		assertEquals(R.drawable.arrow_up, compass(a));
		assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// Tapping the main icon hides the directions panel.
		a.findViewById(R.id.MainGetDirMainIcon).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
	}

	@Test
	public void mapMarkersOpenThePopupAndItsActions() {
		Napoli99Activity a = onPoiPage();
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		Poi vesuvio = a.getService().getPois().get(3);
		// The tap is offered to every overlay, so the test does not depend on which overlay holds
		// the POI markers.
		for (Overlay o : map.getOverlays())
			o.onTap(vesuvio.getGeoPoint(), map);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainMapDettContain).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.MainMapDettText)).getText().toString().startsWith("Vesuvio Dist:"));
		a.findViewById(R.id.MainMapDettIcon).performClick();
		AppHost.chooseItem(0);
		assertEquals(vesuvio.getId(), shadowOf(a).getNextStartedActivity().getIntExtra(PoiDetailsActivity.E_POIID, 0));

		// Friends load apart from POIs, so the friend marker is tapped only once the friends cache
		// is valid. The friend with id 3 must be in that list.
		AppHost.idleUntil(() -> a.getService().isFriendsCacheValid());
		Friend anna = a.getService().getFriends().findById(3);
		for (Overlay o : map.getOverlays())
			o.onTap(anna.getGeoPoint(), map);
		assertEquals("Anna Bianchi", ((TextView) a.findViewById(R.id.MainMapDettText)).getText().toString());
		a.findViewById(R.id.MainMapDettIcon).performClick();
		// Item 2 of the friend popup menu is navigation, built from the friend's location doubles.
		AppHost.chooseItem(2);
		assertEquals("google.navigation:q=" + anna.getLocation().getLatitude() + "," + anna.getLocation().getLongitude(),
				shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void myLocationCentresTheMap() {
		Napoli99Activity a = onPoiPage();
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		a.findViewById(R.id.MainWalkingButt).performClick();
		AppHost.chooseItem(3);
		// getLatitudeE6 is in millionths of a degree, so 40851800 is latitude 40.8518. The map
		// page and zoom 13 are expected too.
		assertEquals(40851800, map.getMapCenter().getLatitudeE6());
		assertEquals(WalkingAboutActivity.FLIP_PAGE_MAP, a.getFlipper().getDisplayedChild());
		assertEquals(13, map.getZoomLevel());
	}

	@Test
	public void whatIsThisSpeaksThePoisAheadElseLeftAndRight() {
		Napoli99Activity a = onPoiPage();
		WalkingAboutServ s = a.getService();
		AppHost.idleFor(2500);
		float duomo = s.getPois().get(0).getBearingFromRef();
		// Turning straight at the first POI's bearing puts it ahead.
		AppHost.turnTo(s, duomo);
		AppHost.idleFor(1000);
		a.findViewById(R.id.MainHeadWhatIsThis).performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The header phrase comes first in the spoken list, and then each POI as its title, " a ",
		// and a distance.
		assertEquals("Davanti a te trovi:", tts.getSpokenTextList().get(0));
		assertTrue(tts.getLastSpokenText().startsWith("Duomo di Napoli a "));

		tts.clearLastSpokenText();
		// Turned 20 degrees past the bearing, the POI falls on the left. The left header is then
		// the second-to-last phrase, with the POI last.
		AppHost.turnTo(s, duomo + 20);
		AppHost.idleFor(1000);
		a.findViewById(R.id.MainHeadWhatIsThis).performClick();
		assertEquals("Alla tua sinistra trovi:", tts.getSpokenTextList().get(tts.getSpokenTextList().size() - 2));
		assertTrue(tts.getLastSpokenText().startsWith("Duomo di Napoli a "));
	}

	@Test
	public void anAutoPoiSpeaksAndOpensItsDetailsOnce() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// fixes come at the minimum interval, a minute: the first loads the auto POIs around
		AppHost.idleUntil(() -> {
			// Each pass advances the clock more than a minute before a fix near the POI, so every
			// fix clears the interval. peek leaves the intent in place for the get below.
			AppHost.idleFor(61000);
			AppHost.fix(40.8524, 14.2620);
			return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
		});
		Intent details = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Poi automatico raggiunto: Duomo di Napoli", tts.getLastSpokenText());
		AppHost.idleFor(61000);
		// A second fix a minute later and a ten-thousandth of a degree further on must start
		// nothing, so the automatic POI acts once.
		AppHost.fix(40.8525, 14.2621);
		AppHost.idleFor(500);
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}
}
