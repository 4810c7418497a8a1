package biz.velnovia.wa_lib;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets the real AbsSpinner run: Robolectric's own shadow calls the selection listener inside
 * setSelection, where Android calls it after the next layout.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
