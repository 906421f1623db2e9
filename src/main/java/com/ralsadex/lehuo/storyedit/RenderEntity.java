/*
 * Base class for items drawn and touched on a scene page. Each instance owns a Computer holding
 * its transform matrix and a RenderEditor for selection handles. Touch calls are forwarded to the
 * editor, and scale and rotate go to the Computer; after an edit the parent page's change listener
 * is told. Subclasses supply layout, load, release, drawContent and getValue, and draw wraps
 * drawContent in a canvas save and restore. Selecting an editable entity plays a short wobble that
 * rewrites the shared matrix under its lock.
 */
package com.ralsadex.lehuo.storyedit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsadex.lehuo.storyedit.model.Entity;

public abstract class RenderEntity {
    public final static String CLICK_CHANGE_PHOTO = "change_photo";
    public final static String CLICK_ADD_PHOTO = "add_photo";
    public final static String CLICK_GPU_PHOTO = "gpu_photo";
    public final static String CLICK_CHANGE_TEXT = "change_text";

    public final static String CLICK_DELETE_ENTITY = "delete_entity";
    public final static String CLICK_DELETE_SCENE = "delete_scene";

    /**
     * Dereferenced without a null check in onScaleAndRotate and onScroll, so setParent must be
     * called before any gesture reaches this entity.
     */
    ScenePage mParent;

    Computer mConfig;

    RenderEditor mRenderEditor;

    OnClickListener mOnClickListener;

    private ValueAnimator mSelectAnimator;

    private float mAnimationRotate, mAnimationScale;

    private ValueAnimator.AnimatorUpdateListener mUpdateListener;

    Object tag;

    /**
     * When true, hit-testing also counts touches on the editor's handles, not just the entity's
     * own area.
     */
    volatile boolean mSelected;

    public RenderEntity(Context context) {
        mConfig = new Computer(context);
        mRenderEditor = new RenderEditor(mConfig);
        // Keyframes are a rotation offset in degrees: it swings three degrees each way and ends at
        // 0, so the last frame puts back the angle captured at selection.
        mSelectAnimator = ValueAnimator.ofFloat(0, -3, 0, 3, 0, -3, 0);
        mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rotate = (Float) animation.getAnimatedValue();
                // Each frame resets the matrix and rebuilds it from only the scale and angle
                // captured in setSelected plus this frame's offset. The lock on the matrix keeps
                // other code that locks it from seeing a half-built matrix.
                synchronized (mConfig.matrix) {
                    mConfig.matrix.reset();
                    mConfig.matrix.postScale(mAnimationScale, mAnimationScale);
                    mConfig.matrix.postRotate(mAnimationRotate + rotate);
                }
            }
        };
    }

    protected final void layoutEntityInPercentage(RectF rect, int viewWidth, int viewHeight) {
        mConfig.layout(rect, viewWidth, viewHeight);
    }

    protected void setRenderEditor(RenderEditor editor) {
        mRenderEditor = editor;
    }

    public void setOnclickListener(OnClickListener onclickListener) {
        mOnClickListener = onclickListener;
    }

    public OnClickListener getOnclickListener() {
        return mOnClickListener;
    }

    public ScenePage getParent() {
        return mParent;
    }

    public void setParent(ScenePage mParent) {
        this.mParent = mParent;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public EntityLevel getLevel() {
        return EntityLevel.LEVEL_DECORATION;
    }

    protected abstract void layout(int viewWidth, int viewHeight);

    protected abstract void load();

    protected abstract void release();

    public abstract Entity getValue();

    protected abstract void drawContent(Canvas canvas);

    /**
     * A hit is inside the Computer's transformed area. While selected, a hit on the editor's
     * handles counts too.
     */
    public boolean contain(MotionEvent e) {
        boolean matrixContain = mConfig.contain(e.getX(), e.getY());
        if (mSelected) {
            return matrixContain || mRenderEditor.contain(e);
        } else {
            return matrixContain;
        }
    }

    /**
     * Exceptions from drawContent are printed and dropped. restoreToCount runs either way, so a
     * failing subclass cannot leave its transform or clip on the canvas for the entities drawn
     * after it.
     */
    public final void draw(Canvas canvas) {
        int count = canvas.save();
        try {
            drawContent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restoreToCount(count);
    }

    protected void drawSelect(Canvas canvas) {
        mRenderEditor.draw(canvas);
    }

    /**
     * Ignored when isEditable is false. The wobble starts only when selecting and not already
     * running. The listener is removed before being added so repeated selections never attach it
     * twice.
     */
    public void setSelected(boolean selected) {
        if (isEditable()) {
            mSelected = selected;
            if (selected && !mSelectAnimator.isRunning()) {
                mAnimationScale = SceneUtil.getScale(mConfig.matrix);
                mAnimationRotate = SceneUtil.getAngle(mConfig.matrix);
                mSelectAnimator.start();
                mSelectAnimator.setDuration(500);
                mSelectAnimator.removeUpdateListener(mUpdateListener);
                mSelectAnimator.addUpdateListener(mUpdateListener);
            }
        }
    }

    /**
     * Every scale or rotate marks the page data as changed.
     */
    public void onScaleAndRotate(float scale, float rotate) {
        mConfig.updateScaleAndRotate(scale, rotate);
        if (getParent().mChangedListener != null) {
            getParent().mChangedListener.onDataChanged(true);
        }
    }

    public boolean isEditable() {
        return true;
    }

    public void onDown(MotionEvent e) {
        mRenderEditor.onDown(e);
    }

    public boolean onClick(MotionEvent e) {
        return mRenderEditor.onClick(e, this, mOnClickListener);
    }

    /**
     * The page is told of a change only when the editor reports that the scroll altered something.
     */
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mRenderEditor.onScroll(e1, e2, distanceX, distanceY)) {
            if (getParent().mChangedListener != null) {
                getParent().mChangedListener.onDataChanged(true);
            }
        }
    }

    public Entity getDraftValue() {
        return getValue();
    }

    /**
     * Cache folder for exported images, a "story" folder under the app's external cache directory.
     */
    protected String getCacheDir() {
        return mConfig.context.getExternalCacheDir().getAbsolutePath() + "/story";
    }

    public boolean isUserAdded() {
        return false;
    }

    /**
     * Drawing tier of an entity. The base returns LEVEL_DECORATION and RenderPhoto returns
     * LEVEL_PHOTO.
     */
    public static enum EntityLevel {
        LEVEL_BG,
        LEVEL_PHOTO,
        LEVEL_DECORATION
    }

    /**
     * action is one of the CLICK_ constants declared above.
     */
    public interface OnClickListener {
        public void onClick(String action, RenderEntity entity);
    }
}
