/*
 * Drives the new-POI screen from start to finish under Robolectric. The screen is reached from the
 * main screen's walking menu and its fields are filled in. A photo and a voice note are attached
 * by delivering faked camera and recorder results, and the POI is sent. The test then reads the
 * POI and its media back from the server over HTTP. Recordings is registered under the media
 * authority so that the recorder's content uri resolves to a temporary file the test writes. A
 * second test expects the no-location toast when sending without a fix.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewPoiTest {

	/**
	 * The media store: a recording's row with its file, as the sound recorder leaves it; a file
	 * that it is asked to scan keeps its file uri.
	 */
	public static class Recordings extends ContentProvider {
		/**
		 * Set by the test before the recorder result is delivered. query returns its path as the
		 * only row, so it must be non-null by then.
		 */
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers every query with the same single row, whatever the uri, projection or
			// selection, and offers only the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { file.getPath() });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Whatever method is called, arg is read as a filesystem path and returned as a file
			// uri under EXTRA_STREAM. A null arg makes new File throw a NullPointerException.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static String get(String url) throws Exception {
		// Reads the whole body as UTF-8. Any I/O error propagates and fails the test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * findViewById returns null for an id that is not in the current layout, so a wrong id fails
	 * here with a NullPointerException from setText.
	 */
	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void aNewPoiWithVoiceNoteAndPhotoReachesTheServer() throws Exception {
		Napoli99Activity main = AppHost.online("mario@example.com", "mario");
		// Item 0 of the walking menu is expected to start NewPoiActivity, and that started intent
		// is used to build the screen.
		main.findViewById(R.id.MainWalkingButt).performClick();
		AppHost.chooseItem(0);
		ActivityController<NewPoiActivity> screen = Robolectric.buildActivity(NewPoiActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		NewPoiActivity a = screen.get();
		// A fresh screen's title is expected to be prefilled as a timestamp: a four-digit year,
		// then two-digit month and day, a space, and two-digit hour, minute and second.
		assertTrue(((EditText) a.findViewById(R.id.NewPoiTitle)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The provider is registered only after setup, for the attach steps below. The recorder
		// result uses this same authority.
		Robolectric.setupContentProvider(Recordings.class, "media");
		// nanoTime makes the title unique per run, so the server search below finds only this POI.
		String title = "Fontana " + System.nanoTime();
		fill(a, R.id.NewPoiTitle, title);
		fill(a, R.id.NewPoiShortText, "Una fontana");
		fill(a, R.id.NewPoiLongText, "Una fontana del Seicento.");

		a.findViewById(R.id.NewPoiAttachPahoto).performClick();
		// The photo click is expected to launch a camera intent whose EXTRA_OUTPUT is a file uri.
		// The test writes the image to that path itself.
		Intent camera = shadowOf(a).getNextStartedActivity();
		// Pausing before the result arrives, then resuming after it, checks that the typed title
		// survives the trip to the camera.
		screen.pause();
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The parent folder may not exist in the sandbox, so it is created before the three bytes
		// are written.
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 4, 5, 6 });
		// The data is null because the image is taken from EXTRA_OUTPUT, not from the result.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// back from the camera, the screen is bound again and keeps the typed title
		screen.resume();
		AppHost.idleFor(100);
		assertEquals(title, ((EditText) a.findViewById(R.id.NewPoiTitle)).getText().toString());

		// The file must exist before the recorder result arrives, because Recordings.query hands
		// out its path for any uri.
		Recordings.file = File.createTempFile("note", ".amr");
		Files.write(Recordings.file.toPath(), new byte[] { 1, 2, 3 });
		a.findViewById(R.id.NewPoiAttachNote).performClick();
		Intent recorder = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
		// The uri's authority routes the lookup to Recordings. The trailing path segment is never
		// read, because query ignores the uri.
		shadowOf(a).receiveResult(recorder, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/7")));

		a.findViewById(R.id.NewPoiSendPoi).performClick();
		// Sending is asynchronous. The server is queried only once the activity is finishing.
		AppHost.idleUntil(a::isFinishing);
		// Spaces in the title become plus signs for the query string, and the title serves as the
		// search key.
		String found = get("http://dev.trailguide.example/index.ajax.php?m=geopoi&p=ffilterpoi&lat=0&lng=0&rng=0&key="
				+ title.replace(' ', '+'));
		assertTrue(found, found.contains("\"descrizione\":\"Una fontana\""));
		// The greedy .* makes the capture pick the last poiId in the response. If no poiId is
		// present, replaceAll returns the whole text unchanged, and the media query below then
		// fails.
		String id = found.replaceAll(".*\"poiId\":(\\d+).*", "$1");
		String media = get("http://dev.trailguide.example/index.ajax.php?m=geopoi&p=poimedia&d1=" + id);
		// Both attachments must be stored: an audio entry for the note, and the photo under the
		// name tmpPhoto.jpg.
		assertTrue(media, media.contains("\"tipo\":\"audio\"") && media.contains("\"nome\":\"tmpPhoto.jpg\""));
	}

	@Test
	public void withoutALocationThePoiIsNotSent() {
		AppHost.waitForServer();
		AppHost.startService();
		// No location fix was given in this test, so sending must stop at the no-location toast.
		NewPoiActivity a = Robolectric.buildActivity(NewPoiActivity.class).setup().get();
		a.findViewById(R.id.NewPoiSendPoi).performClick();
		assertEquals(a.getString(R.string.ErrorNoLocation), ShadowToast.getTextOfLatestToast());
	}
}
