/*
 * Checks that the main screen's flipper holds five pages and that the next, previous and
 * page-select controls change both the page and the current-page icon. It also checks that the
 * home dialogs, the mail editor and the secondary activities build their views.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.walkingaboutlib.R;

import com.talbetro.utils.AppUpdateActivity;
import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Reads the resource id the current-page button's drawable was created from, which identifies
	 * the page shown.
	 */
	private static int pageIcon(Activity a) {
		return shadowOf(((ImageButton) a.findViewById(R.id.MainCurrentPage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fivePagesWithPrevNextAndThePageSelectDialog() {
		Napoli99Activity a = AppHost.startApp().get();
		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.MainViewFlipper);
		assertEquals(5, f.getChildCount());

		// Next moves from the home page to the map page; endFlip finishes the page change, as the
		// screen would when the animation ends.
		a.findViewById(R.id.MainNextPage).performClick();
		AppHost.endFlip(f);
		assertEquals(WalkingAboutActivity.FLIP_PAGE_MAP, f.getDisplayedChild());
		assertEquals(R.drawable.globe_22, pageIcon(a));

		a.findViewById(R.id.MainPrevPage).performClick();
		AppHost.endFlip(f);
		assertEquals(WalkingAboutActivity.FLIP_PAGE_HOME, f.getDisplayedChild());
		assertEquals(R.drawable.dialog_information, pageIcon(a));

		a.findViewById(R.id.MainCurrentPage).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		select.findViewById(R.id.Page3SelectDialog).performClick();
		AppHost.endFlip(f);
		// Choosing a page also dismisses the select dialog.
		assertFalse(select.isShowing());
		assertEquals(WalkingAboutActivity.FLIP_PAGE_FRIENDS, f.getDisplayedChild());
		assertEquals(R.drawable.system_users, pageIcon(a));
	}

	@Test
	public void dialogsAndTheOtherScreensOpen() {
		Napoli99Activity a = AppHost.startApp().get();
		a.findViewById(R.id.PreLoginOldUser).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DlgLoginPassword));
		a.findViewById(R.id.PreRegisterNewUSer).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DlgRegisterFirstName));
		// Opened with no recipient chosen, the editor shows "none" as the recipient.
		a.showDialog(WalkingAboutActivity.DIALOG_MAIL_EDITOR);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("none", ((TextView) editor.findViewById(R.id.DlgMailWriteTo)).getText().toString());

		assertNotNull(Robolectric.buildActivity(WaPreferences.class).setup().get().getListView());
		// The details screen is opened for the POI with id 1.
		Intent details = new Intent().putExtra(PoiDetailsActivity.E_POIID, 1);
		assertTrue(Robolectric.buildActivity(PoiDetailsActivity.class, details).setup().get()
				.findViewById(R.id.PoiShowFlipper).isShown());
		assertNotNull(Robolectric.buildActivity(NewPoiActivity.class).setup().get().findViewById(R.id.NewPoiSendPoi));
		// The update button stays disabled until a newer version is found.
		assertFalse(Robolectric.buildActivity(AppUpdateActivity.class).setup().get()
				.findViewById(R.id.UpAppActionButton).isEnabled());
	}
}
