/*
 * Opens the details screen for a POI id the test server knows and waits until its images have
 * loaded. It then checks the title, the text and the attribute lines, the flip to the attributes
 * page, and the button that opens the related POI. width reduces a drawable to its bitmap width,
 * so the wait can tell when bitmaps of the expected sizes are shown.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.walkingaboutlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest {

	static int width(Drawable d) {
		// instanceof is false for null, so a missing drawable or a non-bitmap drawable both give
		// -1.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	static String text(PoiDetailsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsAttributesImagesPagesAndTheRelatedPoi() {
		AppHost.waitForServer();
		AppHost.startService();
		// 1001: the server's Castel Nuovo, related to 1002
		PoiDetailsActivity a = Robolectric.buildActivity(PoiDetailsActivity.class,
				new Intent().putExtra(PoiDetailsActivity.E_POIID, 1001)).setup().get();
		ImageView main = (ImageView) a.findViewById(R.id.PoiShowMainImage);
		ImageView large = (ImageView) a.findViewById(R.id.PoiShowImageView);
		Gallery gallery = (Gallery) a.findViewById(R.id.PoiShowGallery);
		// Holds until the main image is 64 pixels wide, the large image is 320, the gallery has
		// two entries, and its second view shows a 64-pixel bitmap. getView with a null
		// convertView builds a new view on each check.
		AppHost.idleUntil(() -> width(main.getDrawable()) == 64 && width(large.getDrawable()) == 320
				&& gallery.getCount() == 2 && width(((ImageView) gallery.getAdapter().getView(1, null, gallery)).getDrawable()) == 64);
		assertEquals("Castel Nuovo", text(a, R.id.PoiShowTitle));
		assertEquals("Castello medievale sul porto.", text(a, R.id.PoiShowText));
		// Each attribute line is followed by a blank line, so the match includes the two trailing
		// newlines.
		assertTrue(text(a, R.id.PoiShowAttributes).contains("Orari: 9-19\n\n"));
		assertTrue(text(a, R.id.PoiShowAttributes).contains("Vedi anche: 1002\n\n"));

		a.findViewById(R.id.PoiShowNextPage).performClick();
		// The flip is finished through AppHost before the window title is read.
		AppHost.endFlip((ViewFlipper) a.findViewById(R.id.PoiShowFlipper));
		assertEquals("WalkingAbout / Attributi", shadowOf(a.getWindow()).getTitle().toString());

		assertEquals(View.VISIBLE, a.findViewById(R.id.PoiShowMainNextPoi).getVisibility());
		a.findViewById(R.id.PoiShowMainNextPoi).performClick();
		// The started intent must carry the related id listed among the attributes, 1002.
		assertEquals(1002, shadowOf(a).getNextStartedActivity().getIntExtra(PoiDetailsActivity.E_POIID, 0));
	}
}
