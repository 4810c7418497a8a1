/*
 * Base lifecycle for service subsystems: onCreate stores the context for subclasses, onDestroy
 * does nothing, and onChangedPreferences reports no change.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceSubSystem {
	protected Context mContext;

	protected void onCreate(Context context, SharedPreferences prefs) {
		mContext = context;
	}

	protected void onDestroy() {

	}

	protected boolean onChangedPreferences(SharedPreferences prefs, String key) {
		return false;
	}
}
