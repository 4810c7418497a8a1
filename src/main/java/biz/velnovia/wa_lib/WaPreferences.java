/*
 * Settings screen whose preference hierarchy is loaded from the prefs XML resource.
 */
package biz.velnovia.wa_lib;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import biz.velnovia.walkingaboutlib.R;

public class WaPreferences extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("Walking", "WaPreferences.onCreate");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
