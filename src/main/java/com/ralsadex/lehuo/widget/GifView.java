/*
 * Plays an animated image by drawing one frame per onDraw from a GifOpenHelper, advancing to the
 * next frame, and scheduling another invalidate after that frame's delay while isStop is true.
 * Attaching to a window starts the loop and detaching ends it. setSrc loads new frames from a raw
 * resource.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    private boolean isStop = true;
    GifOpenHelper gHelper;
    Bitmap bmp;
    String title;
    /**
     * Divisor applied to each frame delay, so frames advance three times faster than their stored
     * timing; for example, a 90 ms delay redraws after 30 ms.
     */
    int delta = 3;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifView(Context context) {
        this(context, null);
        init();
    }

    private void init() {
        gHelper = GifOpenHelper.getInstance();
        bmp = gHelper.getImage();
    }

    /**
     * Clearing isStop ends the loop: the next onDraw still draws a frame but schedules no further
     * redraw.
     */
    public void setStop() {
        isStop = false;
    }

    public void setStart() {
        isStop = true;
    }

    public void setSrc(int id) {
        gHelper.read(getResources().openRawResource(id));
        bmp = gHelper.getImage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setStop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales the canvas by view size over frame size, so the frame drawn at 0,0 fills the
        // whole view.
        canvas.scale((float) getWidth() / (float) gHelper.getWidth(),
                (float) getHeight() / (float) gHelper.getHeigh());
        canvas.drawBitmap(bmp, 0, 0, null);
        bmp = gHelper.nextBitmap();
        if (isStop) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, gHelper.nextDelay() / delta);
        }
    }

}
