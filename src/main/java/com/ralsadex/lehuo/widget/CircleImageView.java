/*
 * Draws the view's drawable as a circle filled by a BitmapShader, centre-cropped into the padded
 * content area, with an optional stroke ring at its edge. onDraw rebuilds the shader through
 * setupShader only when the drawable, the content size or the cached bitmap changed; otherwise it
 * reuses the cached bitmap, shader and matrix. toBitmap supplies the pixels: either a
 * BitmapDrawable's own bitmap or a new ARGB bitmap the drawable is rendered into. The border width
 * and colour are read once in the constructor, and super.onDraw is never called, so the
 * ImageView's scale type plays no part.
 */
package com.ralsadex.lehuo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsadex.lehuo.R;

/**
 * An ImageView that shows its picture centre-cropped into a circle, with an optional ring around
 * it (R.styleable.CircleImageView: border_width, border_color).
 */
public class CircleImageView extends ImageView {

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private int mBorderWidth;
    private int mBorderColor = Color.WHITE;

    /** the drawable the shader was built from, and its bitmap */
    private Drawable mShaderDrawable;
    private Bitmap mBitmap;
    private BitmapShader mShader;
    /**
     * The content size the shader matrix was computed for; a change in either dimension forces a
     * rebuild.
     */
    private int mShaderWidth;
    private int mShaderHeight;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(mBorderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // The cache key is the drawable's identity plus the content size, so setting a new
        // drawable or resizing the view rebuilds the shader. A missing or recycled bitmap also
        // forces a rebuild.
        if (drawable != mShaderDrawable || width != mShaderWidth || height != mShaderHeight
                || mBitmap == null || mBitmap.isRecycled()) {
            // When no usable bitmap can be had, for example when a BitmapDrawable's bitmap is
            // recycled, nothing is drawn this frame.
            if (!setupShader(drawable, width, height)) {
                return;
            }
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The picture is inset by the full border width, and the ring's stroke is centred half a
        // width further out, so it covers exactly the band between the picture and the outer
        // radius. For example, 100x100 content with a border of 4 gives a picture radius of 46 and
        // a ring centred at 48 that covers 46 to 50.
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(cx, cy, radius - mBorderWidth, mBitmapPaint);
        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private boolean setupShader(Drawable drawable, int width, int height) {
        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null) {
            return false;
        }
        mBitmap = bitmap;
        mShaderDrawable = drawable;
        mShaderWidth = width;
        mShaderHeight = height;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // Centre-crop the bitmap onto the circle's square.
        float side = Math.min(width, height) - 2 * mBorderWidth;
        // Taking the larger ratio makes the shorter bitmap side fill the circle's diameter while
        // the other side overflows and is cut off. For example, side 92 with a 200x100 bitmap
        // gives a scale of 0.92, so the bitmap is drawn at 184x92.
        float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
        // dx and dy centre the scaled bitmap on the same point onDraw uses as the circle centre,
        // so the circle lies inside the bitmap and the CLAMP edges are not seen.
        float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(dx, dy);
        mShader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(mShader);
        return true;
    }

    private Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A recycled bitmap yields null, which makes onDraw skip drawing.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            return null;
        }
        // Drawables with no intrinsic size, such as colour drawables that report -1, are rendered
        // at the content size instead.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
