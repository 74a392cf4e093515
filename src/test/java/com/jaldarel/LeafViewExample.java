package com.jaldarel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The host's part, as an app's Activity does it, with Robolectric standing in for the device:
 * shows a LeafView for about three seconds and prints what its last frame drew.
 * Run with: mvn -B test -Dtest=LeafViewExample [-Dpic=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class LeafViewExample {
	@Test
	public void showLeaves() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LeafView view = new LeafView(activity, System.getProperty("pic", "src/test/resources/leaf.png"));
		activity.setContentView(view);
		Bitmap frame = null;
		for (int i = 0; i < 30; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(frame));
			Thread.sleep(100);
		}
		System.out.println("Last frame:\n" + Shadows.shadowOf(frame).getDescription());
	}
}
