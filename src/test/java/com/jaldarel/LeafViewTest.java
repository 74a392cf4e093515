/*
 * Robolectric tests for LeafView, run against its package-visible fields. show() must run first in
 * each test, because it sets the shared view that frame(), leaf() and stop() use. The tests check
 * that the leaf pictures are scaled per size. They check that the first draw starts a thread which
 * adds leaves and moves them down a sine path, ending when the view leaves its window and starting
 * again when it is drawn anew. They also check which leaves a frame draws and keeps.
 */
package com.jaldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LeafViewTest {
	static final String PIC = "src/test/resources/leaf.png"; // 70 x 100 px
	LeafView view;

	@After
	public void stop() {
		// Clears both flags after each test, so no flag set by a test carries into the next.
		view.isRunning = false;
		view.isDrawing = false;
	}

	private void show() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new LeafView(activity, PIC);
		activity.setContentView(view);
		// Running the pending main-thread work attaches and lays out the view, so it has a real
		// width and height before any frame.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private String frame() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Robolectric records each draw call as text in the bitmap's description, which the tests
		// inspect.
		return Shadows.shadowOf(bitmap).getDescription();
	}

	private LeafView.Leaf leaf(int size, float x, float y, float angle) {
		// Added straight to the list, this leaf keeps exactly the position, size and angle given
		// here.
		LeafView.Leaf leaf = view.new Leaf();
		leaf.size = size;
		leaf.x = x;
		leaf.y = y;
		leaf.rotateAngle = angle;
		view.leaves.add(leaf);
		return leaf;
	}

	@Test
	public void keepsThreeLeafPicturesScaledToTheirWidths() {
		show();
		int[] widths = { LeafView.LITTLE, LeafView.MIDDLE, LeafView.BIG };
		for (int i = 0; i < 3; i++) {
			assertEquals(widths[i], view.leafPic[i].getWidth());
			// Height keeps the picture's 70:100 ratio, within 1 px of rounding: a width of 35
			// would need a height of 50.
			assertEquals(widths[i] * 100 / 70f, view.leafPic[i].getHeight(), 1);
		}
	}

	@Test
	public void firstDrawStartsTheThreadThatAddsAndMovesLeaves() throws Exception {
		show();
		view.rand = new Random(3); // its first 1 to 3 leaves are three, one of each size
		// Cleared so that the check after the thread runs sees only invalidations made since the
		// first frame.
		Shadows.shadowOf(view).clearWasInvalidated();
		frame();
		// Poll until the first leaves have fallen 3 steps, then hold the thread as a frame would.
		do {
			view.isDrawing = false;
			Thread.sleep(20);
			view.isDrawing = true;
			Thread.sleep(10); // lets a refresh under way end
		} while (view.leaves.isEmpty() || view.leaves.get(0).y < view.leaves.get(0).startY + 3 * LeafView.v2);
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(view.leaves.size() >= 1 && view.leaves.size() <= 3);
		float[] speeds = { LeafView.v0, LeafView.v1, LeafView.v2 };
		for (LeafView.Leaf leaf : view.leaves) {
			// With a height of 800, every leaf starts at y = 64.
			assertEquals((int) (0.08f * h), leaf.startY, 0);
			assertTrue(leaf.startX >= 0 && leaf.startX < w);
			assertTrue(leaf.amplitude >= -w / 2 && leaf.amplitude < w - w / 2);
			assertTrue(leaf.startRotateAngle >= 0 && leaf.startRotateAngle < 90);
			double k = Math.PI * 2 / leaf.frequency / (2 * h);
			// The sine period 2π/frequency must be exactly 1, 2 or 3 times twice the height, so
			// frequency = π/(k·h).
			assertTrue(Math.abs(k - Math.round(k)) < 1e-4 && k >= 1 && k <= 3);
			float v = speeds[leaf.size];
			long steps = Math.round((leaf.y - leaf.startY) / v);
			assertTrue(steps >= 3);
			assertEquals(leaf.startY + steps * v, leaf.y, 0.01);
			assertEquals(leaf.amplitude * Math.sin((leaf.y - leaf.startY) * leaf.frequency) + leaf.startX, leaf.x, 0.001);
			// The angle shrinks linearly to 0 at the bottom: start 60, startY 64, h 800 and 368 px
			// fallen give 30.
			assertEquals(leaf.startRotateAngle * (1 - steps * v / (h - leaf.startY)), leaf.rotateAngle, 0.01);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Shadows.shadowOf(view).wasInvalidated());
		// Taken from its window, the view's thread ends; shown and drawn again, it starts anew.
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		view.isDrawing = false;
		Thread.sleep(100); // lets a last refresh under way end
		float y = view.leaves.get(0).y;
		Thread.sleep(50);
		// An unchanged y shows that the thread has stopped.
		assertEquals(y, view.leaves.get(0).y, 0);
		parent.addView(view);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		frame();
		Thread.sleep(100);
		assertTrue(view.leaves.get(0).y > y);
		// Taken away and drawn again at once, it still runs one thread: at most a step each 10 ms.
		parent.removeView(view);
		parent.addView(view);
		frame();
		LeafView.Leaf leaf = view.leaves.get(0);
		y = leaf.y;
		long start = System.nanoTime();
		Thread.sleep(100);
		float fallen = leaf.y - y;
		// Over 100 ms one thread makes at most 11 steps; a second thread would exceed that.
		assertTrue(fallen / speeds[leaf.size] <= (System.nanoTime() - start) / 10_000_000 + 1);
	}

	@Test
	public void frameDrawsEachLeafAndDropsThoseMoreThan20PxOutside() {
		show();
		view.isRunning = true;
		int w = view.getWidth(), h = view.getHeight();
		LeafView.Leaf turned = leaf(1, 100, 200, 30);
		// Leaves exactly 20 px outside stay; the three 21 px outside are drawn once, then removed.
		LeafView.Leaf bottomLeft = leaf(0, -20, h + 20, 0);
		LeafView.Leaf right = leaf(2, w + 20, 50, 0);
		leaf(2, 50, h + 21, 0);
		leaf(0, -21, 50, 0);
		leaf(1, w + 21, 50, 0);
		String drawn = frame();
		assertEquals(6, drawn.split(" transformed by ").length - 1);
		// leafPic is indexed by size, and the picture is rotated by the negative of rotateAngle,
		// then moved to the leaf's x and y.
		assertTrue(drawn.contains(Shadows.shadowOf(view.leafPic[1]).getDescription()
				+ " transformed by Matrix[pre=[], set={}, post=[rotate -30.0, translate 100.0 200.0]]"));
		assertEquals(Arrays.asList(turned, bottomLeft, right), view.leaves);
	}
}
