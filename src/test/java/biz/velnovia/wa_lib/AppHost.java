package biz.velnovia.wa_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: creates and binds the service that the app
 * starts, switches the network, gives location fixes, ends screen flips and waits for replies.
 */
public final class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the service that Napoli99App started and hands its binder to bindService. */
	public static WalkingAboutServ startService() {
		// Robolectric records the start request from Napoli99App but does not create the service,
		// so it is created here from that intent.
		Intent started = shadowOf(app()).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		WalkingAboutServ serv = Robolectric.buildService(WalkingAboutServ.class, started).create()
				.startCommand(0, 1).get();
		// Without this, the activity's bindService gets no binder for WalkingAboutServ.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), WalkingAboutServ.class), serv.onBind(started));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Robolectric's TextToSpeech does not call onInit by itself; reporting SUCCESS lets the
		// service use speech.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return serv;
	}

	/**
	 * Starts the app as Android does, the main screen resumed and bound before the service's
	 * first reply, then the network comes up: the service logs in with the saved credentials.
	 */
	public static ActivityController<Napoli99Activity> startApp() {
		waitForServer();
		// The network starts down, so no login goes out before the main screen is set up and
		// bound.
		setNetwork(false);
		WalkingAboutServ serv = startService();
		ActivityController<Napoli99Activity> main = Robolectric.buildActivity(Napoli99Activity.class).setup();
		// Delivers the bind callbacks that setup queued, before the network comes up.
		ShadowLooper.idleMainLooper();
		setNetwork(true);
		// Either status ends the wait: LOGGED_OUT covers runs with no saved credentials or refused
		// ones.
		idleUntil(() -> serv.getConnectionServ().getStatus() == ConnectionServ.NET_LOGGED_IN
				|| serv.getConnectionServ().getStatus() == ConnectionServ.NET_LOGGED_OUT);
		ShadowLooper.idleMainLooper();
		// Toasts from the start are cleared, so tests count and read only their own.
		ShadowToast.reset();
		return main;
	}

	/** Starts the app with saved credentials and a fix in Naples, and waits until it is online. */
	public static Napoli99Activity online(String user, String password) {
		saveCredentials(user, password);
		fix(40.8518, 14.2681);
		Napoli99Activity a = startApp().get();
		// Waits for the POIs as well as the login.
		idleUntil(() -> a.getService().getConnectionServ().isLoggedIn() && a.getService().getPois().size() > 0);
		return a;
	}

	/** Runs the main looper for ms of its clock, so that timers fire. */
	public static void idleFor(long ms) {
		// Advances the looper clock, so delayed messages due within ms run.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Credentials saved by an earlier login, as ConnectionServ keeps them. */
	public static void saveCredentials(String user, String password) {
		app().getSharedPreferences(WalkingAboutServ.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.PrefsNetworkLoginKey), user)
				.putString(app().getString(R.string.PrefsNetworkPasswordKey), password).commit();
	}

	/** A call to the server as another user of it would make (a friend's phone): logs in, then calls m=...&p=... */
	public static String serverCall(String user, String password, String call) {
		try {
			// User and password go into the query unescaped.
			HttpURLConnection login = (HttpURLConnection) new URL(ConnectionServ.requestUrl("userlogin", "login", "login",
					"username=" + user + "&password=" + password)).openConnection();
			// Keeps only name=value of the session cookie. With no Set-Cookie header this throws
			// NullPointerException, not AssertionError.
			String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
			login.getInputStream().close();
			// The call string is sent as given, so callers write spaces as '+'.
			HttpURLConnection c = (HttpURLConnection) new URL(ConnectionServ.JSON_URL + "?" + call).openConnection();
			c.setRequestProperty("Cookie", cookie);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the stand-in server, which Maven starts beside the tests, answers. */
	public static void waitForServer() {
		// Gives up after 60 s of wall clock, trying every 200 ms.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// A TCP connect to port 80 is enough, and nothing is sent.
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the stand-in server does not answer", e);
				pause(200);
			}
		}
	}

	/** The network comes or goes, with the broadcast that Android sends then. */
	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Mobile is always reported down; only Wi-Fi follows connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		// EXTRA_NO_CONNECTIVITY is the opposite of connected, as in the platform broadcast.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
	}

	/** A GPS fix at lat/lng. */
	public static Location fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// Provider, accuracy, time and elapsed realtime together make the Location complete by
		// Location's own rules.
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Runs the location callbacks posted to the main looper.
		ShadowLooper.idleMainLooper();
		return loc;
	}

	/** Runs the main looper until cond holds; replies come from HttpManager's thread. */
	public static void idleUntil(BooleanSupplier cond) {
		// The 15 s limit is wall clock. Each round runs the queued main-looper work, then sleeps
		// 20 ms so replies from the other thread can be posted.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			ShadowLooper.idleMainLooper();
			pause(20);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks item which of the dialog's list, as a tap would. */
	public static void chooseItem(int which) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's item listener gets position and id both equal to which.
		dlg.getListView().performItemClick(null, which, which);
		ShadowLooper.idleMainLooper();
	}

	/** Shows a page of the main screen through the page-select dialog. */
	public static void showPage(Activity a, int pageButton) {
		a.findViewById(R.id.MainCurrentPage).performClick();
		ShadowDialog.getLatestDialog().findViewById(pageButton).performClick();
		// The page change finishes only when the in-animation's listener hears that it ended.
		endFlip((ViewFlipper) a.findViewById(R.id.MainViewFlipper));
		ShadowLooper.idleMainLooper();
	}

	/** The phone turns to azimuth degrees, as its orientation sensor reports. */
	public static void turnTo(WalkingAboutServ serv, float azimuth) {
		// Azimuth goes in values[0]; pitch and roll are zero.
		serv.getSensorsServ().onSensorChanged(SensorEventBuilder.newBuilder(
				ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), new float[] { azimuth, 0, 0 }).build());
	}

	/** Ends the flip animation, as the screen would once the new page is shown. */
	public static void endFlip(ViewFlipper flipper) {
		Animation in = flipper.getInAnimation();
		// Animation keeps its listener in the private mListener field, with no public getter. A
		// null animation or listener throws NullPointerException.
		Animation.AnimationListener listener = ReflectionHelpers.getField(in, "mListener");
		listener.onAnimationEnd(in);
	}
}
