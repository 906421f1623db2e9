/*
 * Builds touch events for SceneView from coordinates given in percent of its page. at maps
 * percentages to view pixels, and touch dispatches one event with any number of pointers, then
 * advances the host by 20 ms. tap, drag and pinch build gestures from touch calls that share one
 * down time, and each gesture ends with a further 400 ms advance.
 */
package com.ralsadex.lehuo.ui;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralsadex.lehuo.storyedit.SceneView;

import stubhost.Host;

/** A finger (or two) on the editor's page, in percent of the page. */
final class SceneViewTouch {

	private SceneViewTouch() {
	}

	/** Page percent to view pixels: the page is 1:1.62, centred in the view. */
	private static float[] at(SceneView view, float xPercent, float yPercent) {
		// If the view is wider than the 1:1.62 page, the height limits the page; otherwise the
		// width does. For a 1000×1000 view, pw ≈ 617.3 and ph = 1000, so 50%,50% maps to 500,500.
		float w = view.getWidth(), h = view.getHeight();
		float pw = h / w < 1.62f ? h / 1.62f : w;
		float ph = h / w < 1.62f ? h : w * 1.62f;
		return new float[]{(w - pw) / 2 + pw * xPercent / 100, (h - ph) / 2 + ph * yPercent / 100};
	}

	private static void touch(SceneView view, long down, int action, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, 0 and 1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Down time is the gesture's shared start and the event time is now; meta state, buttons,
		// device, edge flags, source and flags are 0, and precision is 1.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		// The event is recycled once dispatched, since it is not used again.
		e.recycle();
		// Advancing 20 ms after each event keeps the event times apart.
		Host.advance(20);
	}

	static void tap(SceneView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, at(view, x, y));
		touch(view, down, MotionEvent.ACTION_UP, at(view, x, y));
		Host.advance(400);
	}

	static void drag(SceneView view, float x, float y, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, at(view, x, y));
		for (int i = 1; i <= 5; i++) {
			// Five evenly spaced MOVEs from the start point to the end point.
			touch(view, down, MotionEvent.ACTION_MOVE, at(view, x + (toX - x) * i / 5, y + (toY - y) * i / 5));
		}
		touch(view, down, MotionEvent.ACTION_UP, at(view, toX, toY));
		Host.advance(400);
	}

	/** Two fingers spread apart and turn around (x, y). */
	static void pinch(SceneView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, at(view, x - 5, y));
		// Pointer index 1 goes down; the index is encoded in the action's pointer-index bits.
		touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(view, x - 5, y), at(view, x + 5, y));
		for (int i = 1; i <= 5; i++) {
			// Each step moves the fingers 2 apart sideways and 1 apart vertically. After 5 steps
			// they sit at (x−15, y−5) and (x+15, y+5): the gap grows from 10 to about 31.6 and
			// turns by about 18°, so the pinch both scales and rotates.
			touch(view, down, MotionEvent.ACTION_MOVE, at(view, x - 5 - 2 * i, y - i), at(view, x + 5 + 2 * i, y + i));
		}
		// Pointer 1 lifts first, and pointer 0 then lifts alone with the final UP.
		touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(view, x - 15, y - 5), at(view, x + 15, y + 5));
		touch(view, down, MotionEvent.ACTION_UP, at(view, x - 15, y - 5));
		Host.advance(400);
	}
}
