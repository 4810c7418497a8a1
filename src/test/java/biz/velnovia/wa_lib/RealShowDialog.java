package biz.velnovia.wa_lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Activity.showDialog run as on Android: Robolectric's own shadow calls onPrepareDialog
 * before the dialog has its views, and only the first time.
 */
@Implements(Activity.class)
public class RealShowDialog extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Calls Activity's own showDialog, so onCreateDialog and onPrepareDialog run in Android's
		// order on every call.
		return reflector(DirectActivity.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
