/*
 * Animates leaves falling across the view, drawn from three scaled copies of one picture. The
 * first draw starts a RunThread. About every 10 ms it moves each leaf down at a speed set by its
 * size, sways it sideways on a sine wave and turns it. It also adds one to three leaves at most
 * every 1.5 s, then requests a redraw. onDraw and refresh both lock the view while touching the
 * shared leaves list.
 */
package com.jaldarel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class LeafView extends View {
	Paint mPaint;

	List<Leaf> leaves = new ArrayList<LeafView.Leaf>();
	LeafFactory mLeafFactory ;
	Random rand = new Random();
	Bitmap[] leafPic;

	volatile boolean isRunning;
	volatile boolean isDrawing;
	volatile RunThread runThread;

	public static final int LITTLE = 35;
	public static final int MIDDLE = 45;
	public static final int BIG = 55;

	public static final float v0 = 0.7f;
	public static final float v1 = 1f;
	public static final float v2 = 1.3f;

	/**
	 * The picture is decoded once and scaled to three widths, indexed by Leaf.size 0 to 2. The
	 * decoded original is recycled because only the scaled copies are drawn.
	 */
	public LeafView(Context context, String picPath) {
		super(context);
		Bitmap bt = BitmapFactory.decodeFile(picPath);
		leafPic = new Bitmap[3];
		leafPic[0] = scaleTo(bt, LITTLE);
		leafPic[1] = scaleTo(bt, MIDDLE);
		leafPic[2] = scaleTo(bt, BIG);
		bt.recycle();
		mLeafFactory = new LeafFactory();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

	}

	private void clearLeaves() {
		Iterator<Leaf> i = leaves.iterator();
		while (i.hasNext()) {
			Leaf leaf = i.next();
			int overage = 20;
			// The top edge is not checked because a leaf's y only grows.
			if (leaf.y > getHeight() + overage || leaf.x < -overage
					|| leaf.x > getWidth() + overage) {
				i.remove();
			}
		}
	}

	private void drawLeaf(Leaf leaf, Canvas c) {
		Matrix matrix = new Matrix();
		// Rotating before translating turns the leaf about its own top-left corner, which is then
		// placed at (x, y).
		matrix.postRotate(-leaf.rotateAngle);
		matrix.postTranslate(leaf.x, leaf.y);
		c.drawBitmap(leafPic[leaf.size], matrix, mPaint);
	}

	private Bitmap scaleTo(Bitmap pic, int finallyLeafWidth) {
		Matrix matrix = new Matrix();
		// For example, a 100 px wide picture scaled to MIDDLE gets 0.45 on both axes, so its
		// aspect ratio is kept.
		float scale = finallyLeafWidth / (float) pic.getWidth();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(pic, 0, 0, pic.getWidth(),
				pic.getHeight(), matrix, true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the animation thread; the next draw starts a new one.
		isRunning = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// isRunning is false on the first draw and after a detach. Replacing runThread makes any
		// older thread see runThread != this and exit.
		if (!isRunning) {
			isRunning = true;
			runThread = new RunThread();
			new Thread(runThread).start();
		}
		isDrawing = true;
		c.drawARGB(0, 225, 225, 225);
		for (int i = 0; i < leaves.size(); i++) {
			Leaf leaf = leaves.get(i);
			drawLeaf(leaf, c);
		}
		clearLeaves();

		isDrawing = false;
		super.onDraw(c);
	}

	class RunThread implements Runnable {
		long lastTime;

		@Override
		public void run() {
			// A thread ended by a detach stops even if the view is drawn again before it wakes.
			while (isRunning && runThread == this) {
				sleep(10);
				// Waits out a draw in progress before moving leaves.
				while (isDrawing) {
					sleep(10);
				}
				synchronized (LeafView.this) {
					refresh();
				}
			}
		}

		private void addLeaf() {
			long nowTime = System.currentTimeMillis();
			// lastTime starts at 0, so the first refresh adds leaves at once. num + 1 gives one to
			// three leaves.
			if (nowTime - lastTime >= 1500) {
				int num = rand.nextInt(3);
				for (int i = 0; i < num + 1; i++)
					leaves.add(mLeafFactory.generateLeaf());
				lastTime = System.currentTimeMillis();
			}
		}

		private void calculateRotate(Leaf leaf) {
			if (leaf.rotateAngle > 360)
				leaf.rotateAngle = 0;
			// time is the number of frames needed to fall from startY to the bottom. With
			// startRotateAngle 60, height 1000, startY 80 and speed 1, time is 920 and each frame
			// removes about 0.065 degrees, so the angle reaches about 0 at the bottom.
			float time = (getHeight() - leaf.startY) / getLeafV(leaf);
			float add = leaf.startRotateAngle / time;
			leaf.rotateAngle = leaf.rotateAngle - add;
		}

		// Horizontal sway: a sine wave over the distance fallen so far
		private void calculateX(Leaf leaf) {
			leaf.x = (float) (leaf.amplitude * Math.sin((leaf.y - leaf.startY)
					* leaf.frequency))
					+ leaf.startX;

		}

		private void calculateY(Leaf leaf) {
			leaf.y = leaf.y + getLeafV(leaf);
		}

		private float getLeafV(Leaf leaf) {
			float v;
			switch (leaf.size) {
			case 0:
				v = v0;
				break;
			case 1:
				v = v1;
				break;
			default:
				v = v2;
			}
			return v;
		}

		private void refresh() {
			for (int i = 0; i < leaves.size(); i++) {
				Leaf leaf = leaves.get(i);
				calculateY(leaf);
				calculateX(leaf);
				calculateRotate(leaf);
			}

			addLeaf();
			postInvalidate();
		}

		private void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	class Leaf {
		int size;
		float x;
		float y;
		float frequency;
		float startRotateAngle;
		float rotateAngle;
		float startX;
		float startY;
		int amplitude;
	}

	class LeafFactory {

		public Leaf generateLeaf() {
			Leaf leaf = new Leaf();
			leaf.size = rand.nextInt(3);
			leaf.startRotateAngle = leaf.rotateAngle = rand.nextInt(90);
			leaf.amplitude = rand.nextInt(getWidth()) - getWidth() / 2;
			// One full sway takes 2, 4 or 6 view heights of fall. Amplitude lies in [-w/2, w/2).
			leaf.frequency = (float) (Math.PI * 2 / ((rand.nextInt(3) + 1) * 2 * getHeight()));
			// Random.nextInt rejects zero, so the view must already have a positive width and
			// height here.
			leaf.startX = leaf.x = rand.nextInt(getWidth());
			leaf.startY = leaf.y = (int) (0.08f * getHeight());
			return leaf;
		}
	}
}
