package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.ralsadex.lehuo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The QR scanner's overlay (ActivityCapture): the screen outside the scan frame is dimmed, the
 * frame has orange corners and a moving line, and the points the decoder thinks may belong to a
 * code are drawn as dots. After a code is read the dim turns darker until scanning starts again.
 */
public class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 40L;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor;
	private final int resultColor;
	private final int pointColor;
	private final int frameColor;
	private final float density;

	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private int previewWidth;
	private int previewHeight;
	private int laserTop;
	private boolean resultShown;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		resultColor = getResources().getColor(R.color.result_view);
		pointColor = getResources().getColor(R.color.possible_result_points);
		frameColor = getResources().getColor(R.color.orange);
		density = getResources().getDisplayMetrics().density;
	}

	/** The square the user is asked to hold the code in: 5/8 of the width, a little above centre. */
	public Rect getFramingRect() {
		int side = getWidth() * 5 / 8;
		int left = (getWidth() - side) / 2;
		int top = Math.max(0, (getHeight() - side) * 2 / 5);
		return new Rect(left, top, left + side, top + side);
	}

	/** Size of the camera frames (landscape, as the sensor gives them; shown turned by 90°). */
	public void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	/** Scanning (again): the normal dim and the moving line. */
	public void drawViewfinder() {
		resultShown = false;
		invalidate();
	}

	/** A code was read: darker dim, the line stops. */
	public void drawResult() {
		resultShown = true;
		invalidate();
	}

	/** Called on the decode thread; the point is shown in the next drawing. */
	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (this) {
			if (possibleResultPoints.size() < 20) {
				possibleResultPoints.add(point);
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Rect frame = getFramingRect();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(resultShown ? resultColor : maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// corners
		paint.setColor(frameColor);
		int len = (int) (18 * density);
		int thick = (int) (3 * density);
		canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, paint);
		canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, paint);
		canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, paint);
		canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, paint);
		canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, paint);

		if (resultShown) {
			return;
		}

		// the moving line
		if (laserTop < frame.top || laserTop > frame.bottom - thick) {
			laserTop = frame.top;
		}
		canvas.drawRect(frame.left + thick, laserTop, frame.right - thick, laserTop + density * 2, paint);
		laserTop += (int) (4 * density);

		// points seen in the last frames: frame coordinates turned by 90° onto the view
		if (previewWidth > 0 && previewHeight > 0) {
			paint.setColor(pointColor);
			synchronized (this) {
				for (ResultPoint p : possibleResultPoints) {
					float x = (previewHeight - p.getY()) * width / previewHeight;
					float y = p.getX() * height / previewWidth;
					canvas.drawCircle(x, y, 3 * density, paint);
				}
				possibleResultPoints = new ArrayList<ResultPoint>();
			}
		}
		postInvalidateDelayed(ANIMATION_DELAY);
	}
}
