/*
 * Supplies a home background drawable and a fixed custom filter group number to the
 * WalkingAboutActivity base class.
 */
package com.velnovia.wa.napoli99;

import android.graphics.drawable.Drawable;

import biz.velnovia.wa_lib.WalkingAboutActivity;

public class Napoli99Activity extends WalkingAboutActivity {

    @Override
    public Drawable homeBackGroundDrawable() {
        return getResources().getDrawable(R.drawable.mylogo);
    }

    @Override
    public int getCustomFilterGroup() {
        return 136;
    }
}
