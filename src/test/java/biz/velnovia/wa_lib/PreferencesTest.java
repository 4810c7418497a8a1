/*
 * Checks that the stay-awake preference takes a wake lock while the service runs and releases it
 * again. tap finds the preference's row in the screen's list by identity and clicks it. It then
 * drains the main looper so the change is handled before the caller asserts.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import biz.velnovia.walkingaboutlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Taps the preference with that key in the preferences screen. */
	static void tap(WaPreferences prefs, int key) {
		Preference p = prefs.findPreference(prefs.getString(key));
		ListView list = prefs.getListView();
		ListAdapter adapter = list.getAdapter();
		// A key with no row clicks nothing, so a wrong key shows up as a failed assertion in the
		// caller.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p)
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void stayAwakeAppliesWhileTheServiceRuns() {
		AppHost.startService();
		WaPreferences prefs = Robolectric.buildActivity(WaPreferences.class).setup().get();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Each tap toggles the preference, so the second tap returns the lock to unheld.
		tap(prefs, R.string.PrefsTrackingAwakeKey);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tap(prefs, R.string.PrefsTrackingAwakeKey);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
