/*
 * Draws the selection chrome for an entity: a dashed pink frame, a remove icon on the top-left
 * corner and a scale/rotate handle on the bottom-right corner. It also turns touches into changes
 * on the shared Computer. onDown chooses a mode, onScroll then either translates or scales and
 * rotates, and onClick handles a tap on the remove icon. The icon rectangles are recomputed only
 * in draw, so hit tests use where they were on the last frame.
 */
package com.ralsadex.lehuo.storyedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsadex.lehuo.R;

public class RenderEditor {	
	 public static final int MODE_NONE = 1;
	 public static final int MODE_MOVE = 2;
	 public static final int MODE_SACLE_TRANSLATE = 3;
	 
	 Paint mPaint;
	 private PathEffect mPathEffect;
	 //坐标
	private RectF mRectRemoveDesMatrix;
	private RectF mRectEditDesMatrix;
	private Rect mRectRemoveSrc;
	private Rect mRectEidtSrc;
	//框变量
	private Bitmap mBitmapEdit;
	private Bitmap mBitmapRemove;
	/**
	 * Side length of each corner icon's square, 24dp in pixels.
	 */
	private float mRectEditLength;
	//状态变量
	private int mMoveMode;
	/**
	 * mLastScaleMove anchors the scale ratio. mLastRotateMove anchors the angle only while
	 * shrinking is clamped at the minimum size.
	 */
	private MotionEvent mLastRotateMove;
	private MotionEvent mLastScaleMove;

	Computer mConfig;
	
	public RenderEditor(Computer config){
		mConfig = config;
		mBitmapRemove = BitmapFactory.decodeResource(mConfig.resources, R.drawable.remove);
		mBitmapEdit = BitmapFactory.decodeResource(mConfig.resources, R.drawable.scale);
		mRectEditLength = SceneUtil.getPixelsFromDp(24, mConfig.resources);
		mRectRemoveDesMatrix = new RectF();
		mRectEditDesMatrix = new RectF();
		mRectRemoveSrc = new Rect(0, 0, mBitmapRemove.getWidth(), mBitmapRemove.getHeight());
		mRectEidtSrc = new Rect(0, 0, mBitmapEdit.getWidth(), mBitmapEdit.getHeight());
		initSelectPaint();
	}
	 
	 private void initSelectPaint() {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// Dashes 4px long with 1px gaps, starting at phase 1.
			mPathEffect = new DashPathEffect(new float[] { 4, 1 }, 1);
			mPaint.setColor(Color.parseColor("#FF006D"));
			//画空心矩形
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(SceneUtil.getPixelsFromDp(1, mConfig.resources));
			mPaint.setPathEffect(mPathEffect);
	}

	 
	 public boolean onClick(MotionEvent e, RenderEntity entity, RenderEntity.OnClickListener listener){
		 boolean consume = false;
		 	if(removeContain(e)){
				 	// The entity is removed from its parent before the listener is told, with the
				 	// action key "delete_entity".
				 	entity.getParent().removeCurrentRenderEntity();
				 	if(listener != null){
					 listener.onClick("delete_entity", entity);
				 }
				 	consume = true;
		 }
			return consume;
	 }
	 
	public boolean contain(MotionEvent e){
		return removeContain(e) || editContain(e);
	}
	
	private boolean removeContain(MotionEvent e){
		// The rectangle is empty until the first draw, so nothing matches before then.
		return mRectRemoveDesMatrix.contains(e.getX(), e.getY());
	}
	
	private boolean editContain(MotionEvent e){
		return mRectEditDesMatrix.contains(e.getX(), e.getY());
	}
	
	public void onDown(MotionEvent e) {
		// Releases the copies obtained during the previous gesture so pooled events are returned.
		if(mLastScaleMove != null){
			mLastScaleMove.recycle();
			mLastScaleMove = null;
		}
		if(mLastRotateMove != null){
			mLastRotateMove.recycle();
			mLastRotateMove = null;
		}
		mMoveMode = MODE_NONE;
		if (editContain(e)) {
			mMoveMode = MODE_SACLE_TRANSLATE;
			mLastScaleMove = MotionEvent.obtain(e);
		} else if (mConfig.contain(e.getX(), e.getY()) || contain(e)) {
			mMoveMode = MODE_MOVE;
		}
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean consume = false;
		if (mMoveMode == MODE_MOVE) {
			mConfig.updateTranslation(distanceX, distanceY);
			consume = true;
		} else if (mMoveMode == MODE_SACLE_TRANSLATE) {
			float lastX = 0, lastY = 0;
			// The angle is measured from the rotate anchor when one exists, else from the scale
			// anchor.
			if(mLastRotateMove == null){
				lastX = mLastScaleMove.getX();
				lastY = mLastScaleMove.getY();
			}else{
				lastX = mLastRotateMove.getX();
				lastY = mLastRotateMove.getY();
			}
			float angle = mConfig.getAngle(lastX, lastY, e2.getX(), e2.getY());
			float scale = mConfig.getScale(
					mLastScaleMove.getX(),mLastScaleMove.getY(),
					e2.getX(), e2.getY());
			// A scale that adjustSacle would change means the entity is already at its minimum
			// size. Scale then stays 1 and only rotation applies. The rotate anchor advances to
			// e2, but the scale anchor stays put, so the ratio keeps being measured from the last
			// unclamped point.
			if(scale != mConfig.adjustSacle(scale)){
				//缩没了，旋转
				scale = 1;
				if(mLastRotateMove != null)
					mLastRotateMove.recycle();
				mLastRotateMove = MotionEvent.obtain(e2);
			}else{
				if(mLastRotateMove != null){
					mLastRotateMove.recycle();
					mLastRotateMove = null;
				}
				mLastScaleMove.recycle();
				mLastScaleMove = MotionEvent.obtain(e2);
			}
			// updateScaleAndRotate clamps once more; a scale of 1 passes through unchanged.
			mConfig.updateScaleAndRotate(scale, angle);
			consume = true;
		}
		return consume;
	}
	
	public void draw(Canvas canvas) {
		//选框
		canvas.save();
		mConfig.dealCanvas(canvas);
		canvas.drawRect(mConfig.rectEnityOrigin, mPaint);
		canvas.restore();
		//删除操作
		mapCornerRectToMatrix(mRectRemoveDesMatrix, mConfig.mapPointDraw, Computer.POINT_LEFT_TOP);
		canvas.drawBitmap(mBitmapRemove, mRectRemoveSrc, mRectRemoveDesMatrix, null);
		//编辑缩放框
		mapCornerRectToMatrix(mRectEditDesMatrix, mConfig.mapPointDraw, Computer.POINT_RIGHT_BOTTOM);
		canvas.drawBitmap(mBitmapEdit, mRectEidtSrc, mRectEditDesMatrix, null);
	}
	
	private RectF mapCornerRectToMatrix(RectF rectF, float[] mapPointDraw, int pointType){
		mConfig.mapEntityRectToMatrix(mapPointDraw, pointType);
		// A square centred on the mapped corner. Example: corner (100, 200) with length 24 gives
		// 88..112 by 188..212.
		rectF.set(mapPointDraw[0] - mRectEditLength / 2, mapPointDraw[1] - mRectEditLength / 2,
				mapPointDraw[0] + mRectEditLength / 2, mapPointDraw[1] + mRectEditLength / 2);
		return rectF;
	}
}
