/*
 * Renders a photo slot: a user image that can be panned, scaled and rotated inside a fixed
 * rectangle. A cut mask can trim it and a cover image can be laid on top, and an "add photo"
 * placeholder shows when there is no path. layout turns the percentage position into pixel bounds
 * and a fit scale, load decodes the bitmaps, and release recycles them. drawContent composes
 * everything into a cached bitmap, rebuilt only when moves, scale or rotate, or a new image set
 * the regenerate flag. getValue exports a flattened JPEG, while getDraftValue stores the transform
 * so a later draw can restore it.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.FileUtil;

import java.io.File;

public class RenderPhoto extends RenderEntity {
    private EntityPhoto mEntityPhoto;

    private Paint mPaint;

    private PorterDuffXfermode mXfermode;

    private String mBitmapPath;

    private Bitmap mBitmap, mAdd;

    private RectF mRectAddDraw;

    private Bitmap mCacheBitamp;

    private Bitmap mCut, mCover;

    private Rect mRectBound, mRectCut, mRectCover, mRectAdd;

    private RenderEditorPhoto mRenderEditorPhoto;

    private int mAddBgColor;

    /**
     * mCanMove is decided on each down event. mRestorePhotoStatus lets a saved draft transform be
     * applied only on the first draw.
     */
    private boolean mCanMove, mRestorePhotoStatus = true;

    /**
     * Fit scale from layout. getDraftValue divides it out so that saved scales are relative to the
     * fitted size.
     */
    private float mBitmapScale = 1;

    private boolean mLoaded;

    /**
     * Set by anything that changes the picture. drawContent rebuilds the cache bitmap only while
     * it is true.
     */
    private volatile boolean mShouldGenBitamp = true;


    public RenderPhoto(Context context, EntityPhoto photo) {
        super(context);
        mEntityPhoto = photo;
        setTag(mEntityPhoto.getTag());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mRenderEditorPhoto = new RenderEditorPhoto(mConfig);
        setRenderEditor(mRenderEditorPhoto);
        mBitmapPath = mEntityPhoto.getUrl();
    }

    /**
     * Needs mRectBound, so layout must run first. Bitmaps are decoded at roughly the bound's size.
     * With no path, the add-photo icon is loaded and the editor's button is hidden.
     */
    private synchronized void initBitmap() {
        if (!SceneUtil.isEmpty(mBitmapPath)) {
            mBitmap = SceneUtil.loadBitmap(mBitmapPath, mRectBound.width(), mRectBound.height());
            mRenderEditorPhoto.setDrawBtn(true);
        } else {
            mAdd = BitmapFactory.decodeResource(mConfig.resources, R.drawable.add_photo);
            mRectAdd = new Rect(0, 0, mAdd.getWidth(), mAdd.getHeight());
            mRenderEditorPhoto.setDrawBtn(false);
        }

        if (!SceneUtil.isEmpty(mEntityPhoto.getMask_cut())) {
            mCut = SceneUtil.loadBitmap(mEntityPhoto.getMask_cut(), mRectBound.width(), mRectBound.height());
            if (mRectCut != null) mRectCut = new Rect(0, 0, mCut.getWidth(), mCut.getHeight());
        }

        if (!SceneUtil.isEmpty(mEntityPhoto.getMask_cover())) {
            mCover = SceneUtil.loadBitmap(mEntityPhoto.getMask_cover(), mRectBound.width(), mRectBound.height());
            if (mCover != null) mRectCover = new Rect(0, 0, mCover.getWidth(), mCover.getHeight());
        }
    }

    /**
     * The decode runs on a new thread under the instance lock, so it cannot overlap drawContent or
     * release. The bitmap is reloaded only when already loaded; otherwise load picks up the new
     * path later. With reset, the matrix is cleared and layout runs again, which puts the fit
     * scale back. The change listener fires right away on the calling thread, usually before the
     * new image is ready.
     */
    public void setImageResource(final String path, final boolean reset) {
        new Thread() {
            @Override
            public void run() {
                synchronized (RenderPhoto.this) {
                    mEntityPhoto.setUrl(path);
                    mBitmapPath = mEntityPhoto.getUrl();
                    if (mLoaded) {
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }
                        mBitmap = SceneUtil.loadBitmap(mBitmapPath, mRectBound.width(), mRectBound.height());
                    }
                    mRenderEditorPhoto.setDrawBtn(true);

                    if (reset) {
                        mConfig.matrix.reset();
                        layout(getParent().mWidth, getParent().mHeight);
                    }

                    mShouldGenBitamp = true;
                }
            }
        }.start();

        if (getParent().mChangedListener != null) {
            getParent().mChangedListener.onDataChanged(true);
        }
    }

    @Override
    public EntityLevel getLevel() {
        return EntityLevel.LEVEL_PHOTO;
    }

    @Override
    public boolean contain(MotionEvent e) {
        // Only the fixed bounds count, so the editor's handles never make a hit here.
        return mRectBound.contains((int) e.getX(), (int) e.getY());
    }

    @Override
    public void onDown(MotionEvent e) {
        // Drags pan the photo only if they began inside the slot.
        mCanMove = false;
        if (contain(e)) {
            mCanMove = true;
        }
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mCanMove) {
            mConfig.updateTranslation(distanceX, distanceY);
            mShouldGenBitamp = true;
            if (getParent().mChangedListener != null) {
                getParent().mChangedListener.onDataChanged(true);
            }
        }
    }

    @Override
    public void onScaleAndRotate(float scale, float rotate) {
        super.onScaleAndRotate(scale, rotate);
        mShouldGenBitamp = true;
    }

    @Override
    protected void layout(int viewWidth, int viewHeight) {
        // Position values are fractions of the view. For example, left 0.1 of a 1000 px wide view
        // gives 100 px, if percentage2Value scales that way.
        RectF rect = mEntityPhoto.getPosition().toRectF();
        mRectBound = new Rect((int) SceneUtil.percentage2Value(rect.left, viewWidth),
                (int) SceneUtil.percentage2Value(rect.top, viewHeight),
                (int) SceneUtil.percentage2Value(rect.right, viewWidth),
                (int) SceneUtil.percentage2Value(rect.bottom, viewHeight));
        mRenderEditorPhoto.setBounds(mRectBound);

        if (!SceneUtil.isEmpty(mBitmapPath)) {
            int[] result = SceneUtil.loadBitmapLength(mBitmapPath, mRectBound.width(), mRectBound.height());
            int width = result[0];
            int height = result[1];
            float aspectWidth = mRectBound.width();
            float aspectHeight = mRectBound.height();
            // Chooses the scale that covers the bounds. Bounds 300x200 (ratio 0.667) with a
            // 1000x1000 image (ratio 1): 1 > 0.667, so the scale is 300/1000 = 0.3. The image
            // becomes 300x300, filling the width and overflowing the height, which is clipped.
            if ((float) height / width > aspectHeight / aspectWidth) {
                mBitmapScale = aspectWidth / width;
            } else {
                mBitmapScale = aspectHeight / height;
            }
            // postScale multiplies onto whatever the matrix already holds; setImageResource with
            // reset clears it first.
            mConfig.matrix.postScale(mBitmapScale, mBitmapScale);

            // ajustScale is the ratio of the bound's corner-to-corner distance to the image's, as
            // SceneUtil.computeDistance measures them.
            float srcComeputeDistance = SceneUtil.computeDistance(mRectBound.left, mRectBound.top, mRectBound.right, mRectBound.bottom);
            float destComeputeDistance = SceneUtil.computeDistance(0, 0, width, height);
            mConfig.ajustScale = srcComeputeDistance / destComeputeDistance;
        } else {
            // The placeholder is a 128x40 dp box centred in the bounds, drawn over a dark fill.
            int width = (int) SceneUtil.getPixelsFromDp(128, mConfig.resources);
            int height = (int) SceneUtil.getPixelsFromDp(40, mConfig.resources);
            mRectAddDraw = new RectF(mRectBound.left + (mRectBound.width() - width) / 2,
                    mRectBound.top + (mRectBound.height() - height) / 2,
                    mRectBound.right - (mRectBound.width() - width) / 2,
                    mRectBound.bottom - (mRectBound.height() - height) / 2);
            mAddBgColor = Color.parseColor("#3e3d44");
        }

        layoutEntityInPercentage(rect, viewWidth, viewHeight);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting an empty slot asks the listener for a photo at once.
        if (selected && mBitmap == null && mOnClickListener != null) {
            mOnClickListener.onClick(CLICK_ADD_PHOTO, this);
        }
    }

    @Override
    public boolean onClick(MotionEvent e) {
        // An empty slot consumes every click as an add-photo request; the editor's buttons only
        // handle clicks once an image exists.
        if (mBitmap == null) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(CLICK_ADD_PHOTO, this);
            }
            return true;
        } else {
            return super.onClick(e);
        }
    }

    @Override
    public synchronized void drawContent(Canvas canvas) {
        if (mLoaded) {
            if (mShouldGenBitamp) {
                if (mCacheBitamp != null) {
                    mCacheBitamp.recycle();
                    mCacheBitamp = null;
                }

                mCacheBitamp = genBitmap();
                mShouldGenBitamp = false;
            }
            canvas.save();
            canvas.translate(mRectBound.left, mRectBound.top);
            canvas.drawBitmap(mCacheBitamp, 0, 0, null);
            canvas.restore();
        }
    }

    private void drawBitmap(Canvas canvas, boolean original) {
        // An offscreen layer limited to the bounds, so the DST_IN mask below trims only this
        // photo's pixels and not what lies under it on the canvas.
        int count = canvas.saveLayer(mRectBound.left, mRectBound.top, mRectBound.right, mRectBound.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.clipRect(mRectBound);

        // White shows wherever the moved or shrunk photo does not cover the slot.
        canvas.drawColor(Color.WHITE);

        if (!SceneUtil.isEmpty(mBitmapPath)) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                canvas.save();
                // A saved draft transform is applied once, through updateScaleAndRotate, after
                // which the live Computer state is used.
                if (mRestorePhotoStatus && mEntityPhoto.isShouldRestore()) {
                    mConfig.canvasTransX = mEntityPhoto.getTranslateX();
                    mConfig.canvasTransY = mEntityPhoto.getTranslateY();
                    mConfig.updateScaleAndRotate(mEntityPhoto.getScale(), mEntityPhoto.getRotate());
                    mRestorePhotoStatus = false;
                }

                mConfig.dealCanvas(canvas);
                // After dealCanvas's transform, the bitmap is drawn with its centre on the canvas
                // origin.
                canvas.drawBitmap(mBitmap, -mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2, mPaint);
                canvas.restore();
            }
        } else {
            canvas.drawColor(mAddBgColor);
            canvas.drawBitmap(mAdd, mRectAdd, mRectAddDraw, mPaint);
        }

        // original is true for export, which skips both the cut mask and the cover.
        if (!original) {
            if (!SceneUtil.isEmpty(mEntityPhoto.getMask_cut()) && mCut != null && !mCut.isRecycled()) {
                // DST_IN keeps the pixels already drawn only where the mask has alpha, scaled by
                // it. The xfermode is cleared right after because the same paint draws the cover.
                mPaint.setXfermode(mXfermode);
                canvas.drawBitmap(mCut, mRectCut, mRectBound, mPaint);
                mPaint.setXfermode(null);
            }

            if (!SceneUtil.isEmpty(mEntityPhoto.getMask_cover()) && mCover != null && !mCover.isRecycled()) {
                canvas.drawBitmap(mCover, mRectCover, mRectBound, mPaint);
            }
        }

        canvas.restoreToCount(count);
    }

    /**
     * The translate maps the bound's top-left to the bitmap's 0,0, so a bitmap exactly the bound's
     * size holds the whole slot.
     */
    private synchronized Bitmap genBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mRectBound.width(), mRectBound.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-mRectBound.left, -mRectBound.top);
        drawBitmap(canvas, false);
        return bitmap;
    }

    private Bitmap genValueBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mRectBound.width(), mRectBound.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-mRectBound.left, -mRectBound.top);
        drawBitmap(canvas, true);
        return bitmap;
    }

    /**
     * If the slot is not loaded, its bitmaps are decoded just for the export and released
     * afterwards. The unmasked composite goes to a JPEG named by the current time in the cache
     * folder, and the entity's URL is replaced with that file. An empty slot exports an empty URL.
     */
    @Override
    public EntityPhoto getValue() {
        if (!SceneUtil.isEmpty(mBitmapPath)) {
            if (!mLoaded) {
                initBitmap();
            }
            Bitmap bitmap = genValueBitmap();
            File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            SceneUtil.checkFile(file);
            FileUtil.saveBytesToFile(BitmapUtil.compressImageToByte(bitmap, 150), file);
            mEntityPhoto.setUrl(file.getAbsolutePath());
            if (!mLoaded) {
                release();
            }
        } else {
            mEntityPhoto.setUrl("");
        }

        return mEntityPhoto;
    }

    @Override
    public EntityPhoto getDraftValue() {
        mEntityPhoto.setShouldRestore(true);
        mEntityPhoto.setTranslateX(mConfig.canvasTransX);
        mEntityPhoto.setTranslateY(mConfig.canvasTransY);
        Matrix temp = new Matrix(mConfig.matrix);
        temp.postScale(1 / mBitmapScale, 1 / mBitmapScale);
        mEntityPhoto.setRotate(SceneUtil.getAngle(temp));
        mEntityPhoto.setScale(SceneUtil.getScale(temp));
        mEntityPhoto.setUrl(mBitmapPath);

        return mEntityPhoto;
    }

    @Override
    protected synchronized void release() {
        mLoaded = false;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mAdd != null) {
            mAdd.recycle();
            mAdd = null;
        }

        if (mCut != null) {
            mCut.recycle();
            mCut = null;
        }

        if (mCover != null) {
            mCover.recycle();
            mCover = null;
        }

        if (mCacheBitamp != null) {
            mCacheBitamp.recycle();
            mCacheBitamp = null;
        }

        mShouldGenBitamp = true;
    }

    @Override
    protected void load() {
        if (!mLoaded) {
            initBitmap();
            mLoaded = true;
        }
    }
}
