/*
 * Covers the options menu: satellite view, preferences, update and exit. It then runs the update
 * screen against the server for a newer and for an equal installed version, and sends a voice note
 * from the walking button through the recorder and the email chooser.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;

import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapView;
import com.talbetro.utils.AppUpdateActivity;
import com.velnovia.wa.napoli99.Napoli99Activity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void satellitePreferencesUpdateAndExit() {
		Napoli99Activity a = AppHost.startApp().get();
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		// clickMenuItem selects the item as a tap on the options menu would.
		shadowOf(a).clickMenuItem(WalkingAboutActivity.MNU_SATELLITE);
		assertTrue(map.isSatellite());
		shadowOf(a).clickMenuItem(WalkingAboutActivity.MNU_PREFERENCES);
		// getNextStartedActivity takes the intent from the queue, so each later call reads the
		// next screen started.
		assertEquals(WaPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(WalkingAboutActivity.MNU_UPDATEADD);
		assertEquals("https://dev.strollnet.example/upload/android/",
				shadowOf(a).getNextStartedActivity().getStringExtra(AppUpdateActivity.EXTRA_APK_URL));
		shadowOf(a).clickMenuItem(WalkingAboutActivity.MNU_EXIT);
		// Exit both stops the service and finishes the activity.
		assertEquals(WalkingAboutServ.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	static AppUpdateActivity updateScreen() {
		AppHost.waitForServer();
		Intent i = new Intent().putExtra(AppUpdateActivity.EXTRA_APK_URL, "https://dev.strollnet.example/upload/android/");
		AppUpdateActivity u = Robolectric.buildActivity(AppUpdateActivity.class, i).setup().get();
		// Runs 1600 ms of the main looper clock so that work the screen schedules in that time is
		// done before the button is read.
		AppHost.idleFor(1600);
		return u;
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
		AppUpdateActivity u = updateScreen();
		Button b = (Button) u.findViewById(R.id.UpAppActionButton);
		// The server offers version 101, which is newer than the installed version in this test.
		assertEquals("Installa la versione 101", b.getText().toString());
		assertTrue(b.isEnabled());
		b.performClick();
		// the download runs beside the screen, the button waiting for it
		assertFalse(b.isEnabled());
		AppHost.idleUntil(() -> shadowOf(u).peekNextStartedActivity() != null);
		Intent install = shadowOf(u).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a non-empty APK file saved under the download folder.
		assertTrue(new File(install.getData().getPath()).length() > 0);
		assertTrue(install.getData().getPath().endsWith("/download/napoli99.apk"));
	}

	@Test
	public void anEqualVersionOffersNone() {
		// The installed versionCode is raised to the offered 101, so no update is offered.
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
				.versionCode = 101;
		Button b = (Button) updateScreen().findViewById(R.id.UpAppActionButton);
		assertEquals(AppHost.app().getString(R.string.UpAppActionButtonNoup), b.getText().toString());
		assertFalse(b.isEnabled());
	}

	@Test
	public void aVoiceNoteGoesByEmailWithThePositionAndTheRecording() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		a.findViewById(R.id.MainWalkingButt).performClick();
		AppHost.chooseItem(1);
		// With no tracking email in the preferences, the voice note is refused with a toast.
		assertEquals(a.getString(R.string.MainNoMailDestMsg), ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getString(R.string.PrefsTrackingEmailKey), "amici@example.com").commit();
		a.findViewById(R.id.MainWalkingButt).performClick();
		AppHost.chooseItem(1);
		Intent recorder = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
		// Returns the recording to the activity as a content uri, as the recorder would.
		shadowOf(a).receiveResult(recorder, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/9")));
		// The started activity wraps the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("amici@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nota vocale da Mario Rossi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body carries the fix that AppHost.online set.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Latiudine: 40.8518\nLongitudine: 14.2681\n"));
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The recording is the second attached stream.
		assertEquals("content://media/external/audio/media/9", streams.get(1).toString());
	}
}
