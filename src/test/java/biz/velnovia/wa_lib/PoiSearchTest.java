/*
 * Checks the POI search from the main screen. The distance spinner, the text box, the filters
 * dialog and the threshold seek bar each narrow the service's list. Searching with no location, or
 * before the service is bound, shows the no-location toast. titles flattens a PoiList, and
 * waitForList idles until that list equals the expected one.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

	/**
	 * Keeps the list's order, so the comparison in waitForList is order-sensitive.
	 */
	static List<String> titles(PoiList pois) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < pois.size(); i++)
			res.add(pois.get(i).getTitle());
		return res;
	}

	static void waitForList(Napoli99Activity a, String... expected) {
		// Waits for an exact match, with no extra and no missing titles. List.of rejects nulls, so
		// every expected title must be non-null.
		AppHost.idleUntil(() -> titles(a.getService().getPois()).equals(List.of(expected)));
	}

	@Test
	public void searchByDistanceAndTextGivesTheListByDistanceWithImages() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		AppHost.showPage(a, R.id.Page2SelectDialog);
		((Spinner) a.findViewById(R.id.MainDistanceSearch)).setSelection(2);
		AppHost.idleFor(100);
		waitForList(a, "Duomo di Napoli", "Castel Nuovo");
		ListView list = (ListView) a.findViewById(R.id.MainPoisListView);
		assertEquals(2, list.getAdapter().getCount());
		// Images arrive after the list, so the loop idles in 100 ms steps until both entries have
		// a main image.
		AppHost.idleUntil(() -> {
			AppHost.idleFor(100);
			return a.getService().getPois().get(0).hasMainImage() && a.getService().getPois().get(1).hasMainImage();
		});

		((EditText) a.findViewById(R.id.MainTextSearch)).setText("castel");
		a.findViewById(R.id.MainUpdateSearch).performClick();
		waitForList(a, "Castel Nuovo");
	}

	@Test
	public void theFiltersDialogAndTheThresholdNarrowTheSearch() {
		Napoli99Activity a = AppHost.online("mario@example.com", "mario");
		SeekBar tresh = (SeekBar) a.findViewById(R.id.MainHeadFilterTresh);
		// With the threshold at 7, choosing walking menu item 2 and then dialog item 1 leaves
		// selected filter 0 and two POIs. Raising the threshold to 9 leaves one.
		tresh.setProgress(7);
		a.findViewById(R.id.MainWalkingButt).performClick();
		AppHost.chooseItem(2);
		AppHost.chooseItem(1);
		assertEquals(0, a.getService().getSelectedFilter());
		waitForList(a, "Duomo di Napoli", "Castel Nuovo");

		tresh.setProgress(9);
		// The search follows the listener's onStopTrackingTouch, which the test calls as a finger
		// lift would.
		shadowOf(tresh).getOnSeekBarChangeListener().onStopTrackingTouch(tresh);
		waitForList(a, "Castel Nuovo");
	}

	@Test
	public void withoutALocationTheSearchSaysSo() {
		// Credentials are saved but no fix is given, so the first search has no position to search
		// around.
		AppHost.saveCredentials("mario@example.com", "mario");
		Napoli99Activity a = AppHost.startApp().get();
		a.findViewById(R.id.MainUpdateSearch).performClick();
		assertEquals(a.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
		assertTrue(a.getService().getPois().isEmpty());

		// then a fix arrives, and the search lists the POIs around it
		AppHost.fix(40.8400, 14.2500);
		a.findViewById(R.id.MainUpdateSearch).performClick();
		AppHost.idleUntil(() -> a.getService().getPois().size() > 0);
	}

	@Test
	public void aSearchBeforeTheServiceIsBoundSaysSoToo() {
		AppHost.waitForServer();
		AppHost.startService();
		// Built without AppHost.online, so the click can come before the service is bound.
		Napoli99Activity a = Robolectric.buildActivity(Napoli99Activity.class).create().start().resume().get();
		a.findViewById(R.id.MainUpdateSearch).performClick();
		assertEquals(a.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
	}
}
