/*
 * Holds a partial wake lock while a boolean preference asks the device to stay awake. onCreate
 * reads the preference and acquires the lock if set, a change of that preference acquires or
 * releases it through handleWakeLock, and onDestroy frees it.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import biz.velnovia.walkingaboutlib.R;

public class PowerAlarmSub extends ServiceSubSystem {
	//mantiene accesa la macchina

	PowerManager				mPowerManager=null;
	PowerManager.WakeLock		mWakeLock=null;
	boolean						mStayAwake=false;

	@Override
	protected void onCreate(Context context, SharedPreferences preferences) {
		super.onCreate(context, preferences);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mStayAwake =preferences.getBoolean(mContext.getString(R.string.PrefsTrackingAwakeKey), false);
	    mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WaTag");
	    // The preference defaults to false, so with no stored value the lock is not taken.
	    if (mStayAwake) mWakeLock.acquire();
	    Log.d("PowerAlarmSub", "onCreate awake:"+mStayAwake);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Wake locks are reference counted by default, so release runs until the lock is no longer
	    // held.
	    Log.d("PowerAlarmSub", "onDestroy awake:"+mStayAwake);
	    while (mWakeLock.isHeld()) mWakeLock.release();
	}

	@Override
	protected boolean onChangedPreferences(SharedPreferences sharedPreferences, String key) {
		boolean res =false;
		// Only the awake key is handled and returns true; any other key returns false.
		if (key.equals(mContext.getString(R.string.PrefsTrackingAwakeKey))) {
			mStayAwake =sharedPreferences.getBoolean(mContext.getString(R.string.PrefsTrackingAwakeKey), false);
			handleWakeLock(mStayAwake);
			res =true;
		}
		return res;
	}

	// *********************************** PRIVATE **********************************
	
	private void handleWakeLock(boolean stayawake) {
	    Log.d("PowerAlarmSub", "handleWakeLock  request:"+stayawake+" current:"+mWakeLock.isHeld());
	    // The isHeld checks keep at most one acquire outstanding, so one release frees the lock.
	    if (stayawake && !mWakeLock.isHeld()) mWakeLock.acquire();
	    if (!stayawake && mWakeLock.isHeld()) mWakeLock.release();
	}

}
