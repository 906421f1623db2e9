package com.ralsadex.lehuo.storyedit;

import android.view.MotionEvent;

/**
 * Two-finger gesture: reports how far the fingers spread apart and turned since the last report,
 * as a scale ratio and an angle in degrees (clockwise on screen is positive, as Matrix.postRotate
 * takes it). The first two pointers down are followed; a finger going up restarts from the ones
 * left.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        /**
         * Returns true when the change was used; the next factors are then measured from here,
         * otherwise from the previous report.
         */
        boolean onScale(ScaleGestureDetector detector);
    }

    private final OnScaleGestureListener mListener;
    private boolean mInProgress;
    private float mPrevSpan, mPrevAngle;
    private float mScaleFactor = 1, mRotateFactor;

    public ScaleGestureDetector(OnScaleGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                start(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer going up is still in this event; measure from the others.
                start(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    float span = span(event, 0, 1);
                    float angle = angle(event, 0, 1);
                    mScaleFactor = mPrevSpan > 0 ? span / mPrevSpan : 1;
                    mRotateFactor = normalize(angle - mPrevAngle);
                    if (mListener.onScale(this)) {
                        mPrevSpan = span;
                        mPrevAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
            default:
                break;
        }
        return mInProgress;
    }

    private void start(MotionEvent event, int skipIndex) {
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        mInProgress = second >= 0;
        if (mInProgress) {
            // MOVE events list the remaining pointers at indexes 0 and 1 once the other is gone.
            mPrevSpan = span(event, first, second);
            mPrevAngle = angle(event, first, second);
        }
        mScaleFactor = 1;
        mRotateFactor = 0;
    }

    private static float span(MotionEvent event, int a, int b) {
        return SceneUtil.computeDistance(event.getX(a), event.getY(a), event.getX(b), event.getY(b));
    }

    private static float angle(MotionEvent event, int a, int b) {
        return SceneUtil.computeAngle(event.getX(a), event.getY(a), event.getX(b), event.getY(b));
    }

    /** Keeps a turn within -180..180, so crossing the +-180 line is a small step. */
    private static float normalize(float degrees) {
        while (degrees > 180) {
            degrees -= 360;
        }
        while (degrees <= -180) {
            degrees += 360;
        }
        return degrees;
    }

    /** Ratio of the current finger distance to the one at the last report. */
    public float getScaleFactor() {
        return mScaleFactor;
    }

    /** Degrees turned since the last report. */
    public float getRotateFactor() {
        return mRotateFactor;
    }
}
