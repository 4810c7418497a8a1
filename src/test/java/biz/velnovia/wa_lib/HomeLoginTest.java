/*
 * Exercises the home page's login and registration dialogs against the server. A successful login
 * or registration shows the user in the status text and hides the authentication panel, while a
 * wrong password, an unreachable server, a taken address or an empty field each bring a toast and
 * leave the user logged out. No test here saves credentials before startApp.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeLoginTest {

	/** Opens a home page dialog with its button, fills its fields in order and accepts it. */
	static void fillAndAccept(Napoli99Activity a, int button, int[] fields, String... values) {
		// The button shows the dialog, and getLatestDialog then returns that dialog.
		a.findViewById(button).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fields and values pair by index, so values must hold at least as many entries as fields.
		for (int i = 0; i < fields.length; i++)
			((EditText) dlg.findViewById(fields[i])).setText(values[i]);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle runs what the accept handler posts, but server replies still need idleUntil.
		ShadowLooper.idleMainLooper();
	}

	static String status(Napoli99Activity a) {
		return ((TextView) a.findViewById(R.id.PreStatusText)).getText().toString();
	}

	/**
	 * Username first, then password, matching the values passed to fillAndAccept.
	 */
	static final int[] LOGIN = { R.id.DlgLoginUsername, R.id.DlgLoginPassword };
	/**
	 * First name, last name, username (an email address), then password.
	 */
	static final int[] REGISTER = { R.id.DlgRegisterFirstName, R.id.DlgRegisterLastName, R.id.DlgRegisterUsername,
			R.id.DlgRegisterPassword };

	@Test
	public void logInFromTheHomePage() {
		Napoli99Activity a = AppHost.startApp().get();
		fillAndAccept(a, R.id.PreLoginOldUser, LOGIN, "mario@example.com", "mario");
		// The status text changes to the user's full name only after the login reply is handled.
		AppHost.idleUntil(() -> status(a).equals("Mario Rossi"));
		assertEquals(View.GONE, a.findViewById(R.id.PreAuthentication).getVisibility());
	}

	@Test
	public void aRefusedLoginShowsTheLoginPanelAgain() {
		Napoli99Activity a = AppHost.startApp().get();
		fillAndAccept(a, R.id.PreLoginOldUser, LOGIN, "mario@example.com", "wrong");
		// The toast is compared with the string resource rather than a literal, so the check
		// follows the resource text.
		AppHost.idleUntil(() -> a.getString(R.string.PreAuthFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.PreAuthentication).getVisibility());
		assertEquals(a.getString(R.string.PreLoginRegisterHelp), status(a));
	}

	@Test
	public void aLoginThatReachesNoServerShowsTheLoginPanelAgain() {
		Napoli99Activity a = AppHost.startApp().get();
		// the server can't be reached: the service's requests go to a closed port
		DefaultHttpClient client = ReflectionHelpers.getField(a.getService().getHttpMan(), "mClient");
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 1));
		fillAndAccept(a, R.id.PreLoginOldUser, LOGIN, "mario@example.com", "mario");
		AppHost.idleUntil(() -> a.getString(R.string.PreAuthFailed).equals(ShadowToast.getTextOfLatestToast()));
		// After a connection failure the status falls back to logged out, the same as after a
		// refusal.
		assertEquals(ConnectionServ.NET_LOGGED_OUT, a.getService().getConnectionServ().getStatus());
	}

	@Test
	public void registerANewAddressThenLogIn() {
		Napoli99Activity a = AppHost.startApp().get();
		// nanoTime makes an address the server has not seen, since a taken one is refused as in
		// aTakenAddressIsRefused.
		String name = "walker" + System.nanoTime();
		fillAndAccept(a, R.id.PreRegisterNewUSer, REGISTER, "Gino", "Neri", name + "@example.com", "secret");
		// After registering, the status text starts with the new username and the service is
		// logged in.
		AppHost.idleUntil(() -> status(a).startsWith(name));
		assertTrue(a.getService().getConnectionServ().isLoggedIn());
	}

	@Test
	public void aTakenAddressIsRefused() {
		Napoli99Activity a = AppHost.startApp().get();
		fillAndAccept(a, R.id.PreRegisterNewUSer, REGISTER, "Anna", "Bianchi", "anna@example.com", "other");
		AppHost.idleUntil(() -> a.getString(R.string.PreEmailExists).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.PreAuthentication).getVisibility());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() {
		Napoli99Activity a = AppHost.startApp().get();
		fillAndAccept(a, R.id.PreLoginOldUser, LOGIN, "mario@example.com", "");
		assertEquals(a.getString(R.string.HomeNoUserOrPassword), ShadowToast.getTextOfLatestToast());
		// The status is still logged out, so the empty password stopped the login before any
		// request.
		assertEquals(ConnectionServ.NET_LOGGED_OUT, a.getService().getConnectionServ().getStatus());
		fillAndAccept(a, R.id.PreRegisterNewUSer, REGISTER, "Gino", "Neri", "", "secret");
		// One toast per refused dialog; neither dialog started a request.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.HomeNoUserOrPassword), ShadowToast.getTextOfLatestToast());
	}
}
