/*
 * Starts the app in its host, gives it a fix and then runs its main looper for about three
 * seconds. It then prints the text of each shown TextView in depth-first order and renders the
 * window's decor view into a PNG.
 */
package biz.velnovia.wa_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovia.wa.napoli99.Napoli99Activity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs the app in its host as Android would, prints the texts on
 * its screen and writes target/napoli99.png. Not a test; it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		Napoli99Activity a = AppHost.startApp().get();
		AppHost.fix(40.8518, 14.2681);
		// This loop runs on wall-clock time with sleeps because server replies arrive on another
		// thread, so idling the looper alone would not wait for them.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		View root = a.getWindow().getDecorView();
		System.out.println("--- " + a.getTitle() + " ---");
		printTexts(root);
		// The root's size comes from the layout pass during setup, and createBitmap refuses a zero
		// width or height.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/napoli99.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/napoli99.png");
	}

	private static void printTexts(View v) {
		// isShown is false when any ancestor is hidden, so the walk drops that whole subtree.
		if (!v.isShown())
			return;
		// Empty texts are skipped, so blank labels print no empty lines.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
