/*
 * Checks that the header speech button reads the shown page aloud, whether it lists friends, POIs
 * or mails, and that a second press stops the speech. It also checks that enabling tracking and
 * its beep sends a fix to the server, where a second account sees it, and that the beep player
 * reaches STARTED.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ListView;

import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndTrackingTest {

	@Test
	public void theTtsButtonSpeaksThePagesListOrStops() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		// The friends page is spoken only after the friends cache is valid, so the list has
		// content.
		AppHost.idleUntil(() -> a.getService().isFriendsCacheValid());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

		AppHost.showPage(a, R.id.Page3SelectDialog);
		a.findViewById(R.id.MainHeadTtsControl).performClick();
		assertTrue(tts.getSpokenTextList().toString(), tts.getSpokenTextList().toString().contains("Anna Bianchi tracking a "));
		a.findViewById(R.id.MainHeadTtsControl).performClick();
		assertTrue(tts.isStopped());

		AppHost.showPage(a, R.id.Page2SelectDialog);
		a.findViewById(R.id.MainHeadTtsControl).performClick();
		String poi = a.getService().getPois().get(0).getTitle();
		// The expected phrase is built from the same service data: title, " a ", speakDistance of
		// its distance, and a period.
		assertTrue(tts.getLastSpokenText(), tts.getSpokenTextList().contains(poi + " a "
				+ Costants.speakDistance(a.getService().getPois().get(0).getDistanceFromRef()) + "."));

		AppHost.showPage(a, R.id.Page4SelectDialog);
		// Mails load asynchronously, so the button is pressed only once the list has rows.
		AppHost.idleUntil(() -> ((ListView) a.findViewById(R.id.MainMailsList)).getCount() > 0);
		a.findViewById(R.id.MainHeadTtsControl).performClick();
		assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().startsWith("Messaggio"));
	}

	@Test
	public void trackingSendsThePositionThatAFriendSeesAndBeeps() {
		// Every media source reports a 150 ms duration and no preparation delay, so the beep
		// player can start without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		WalkingAboutServ s = a.getService();
		WaPreferences prefs = Robolectric.buildActivity(WaPreferences.class).setup().get();
		PreferencesTest.tap(prefs, R.string.PrefsTrackingEnabledKey);
		PreferencesTest.tap(prefs, R.string.PrefsTrackingBeepKey);
		// nanoTime mod 1000 adds between -999 and 999 millionths of a degree, so the position the
		// friend query looks for belongs to this run.
		double lat = 40.84 + (System.nanoTime() % 1000) / 1e6;
		AppHost.fix(lat, 14.25);
		// The server reports the position as longitude,latitude, matching the order in which
		// AppHost.fix took them.
		AppHost.idleUntil(() -> AppHost.serverCall("anna@example.com", "anna", "m=geolocalize&p=my_friends&fresh=60")
				.contains("\"trkPosition\":\"14.25," + lat + "\""));
		// Reads the service's player by its field name through reflection, so renaming the field
		// breaks the test.
		MediaPlayer beep = ReflectionHelpers.getField(s, "mMediaPlay");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
	}
}
