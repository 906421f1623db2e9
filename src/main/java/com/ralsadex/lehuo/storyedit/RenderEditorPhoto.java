/*
 * Editor variant for photo cells. It frames the cell bounds with the inherited dashed paint and
 * can draw a black pill at the cell's bottom-right holding two white labels, "滤镜" and "换图", split
 * by a thin divider. setBounds must be called before contain, onClick or draw, because it builds
 * every rectangle. Button rectangles are kept relative to the bounds, so touches are shifted by
 * the bounds' origin. contain, onClick and draw replace the parent versions, so the corner icons
 * are neither drawn nor clicked here.
 */
package com.ralsadex.lehuo.storyedit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralsadex.lehuo.ApplicationImp;

public class RenderEditorPhoto extends RenderEditor {
	private String mTxtGpu = "滤镜";
	private String mTxtChange = "换图";
	/**
	 * Each holds width, truncated ascent-to-descent height, and descent, as returned by
	 * measureText.
	 */
	private float[] mMeasureGpu, mMeasureChange;
	private RectF mRectTxt, mTxtGpuClickRect,mTxtChangeClickRect, mTxtMarginRect;
	private Paint mPaintBtn;
	//单元图层的坐标
	private Rect mRectBound;
	//功能按钮控制标志位
	private boolean mDrawBtn;
	
	public RenderEditorPhoto(Computer config) {
		super(config);
		mPaintBtn = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBtn.setTextSize(SceneUtil.getPixelsFromSp(14, config.resources));
		mPaintBtn.setStyle(Paint.Style.FILL);
		mPaintBtn.setTypeface(ApplicationImp.getInstance().mTypeface);
	}
	
	public void setBounds(Rect rect){
		mRectBound = rect;
		initRect();
	}
	protected void setDrawBtn(boolean draw){
		mDrawBtn = draw;
	}
	private void initRect(){
		//初始化文字框
		mMeasureGpu = measureText(mTxtGpu);
		mMeasureChange = measureText(mTxtChange);
		float padding2 = SceneUtil.getPixelsFromDp(10, mConfig.resources);
		float padding4 = SceneUtil.getPixelsFromDp(5, mConfig.resources);
		float margin = SceneUtil.getPixelsFromDp(1, mConfig.resources);
		// Each label gets padding2 on both sides, plus the divider. Example: labels 56px wide,
		// padding2 30px and margin 3px give 56 + 56 + 120 + 3 = 235.
		float width = mMeasureGpu[0] + mMeasureChange[0] + 4 * padding2 + margin; 
		float height = mMeasureGpu[1] + 2 * padding4; 
		//文字起点坐标和宽度
		mRectTxt = new RectF(mRectBound.width() - width , mRectBound.height() - height,	
				mRectBound.width(), mRectBound.height());
		//分割线
		mTxtMarginRect = new RectF(
				mRectTxt.left + mMeasureGpu[0] + 2 * padding2,
				mRectTxt.top,	
				mRectTxt.left + mMeasureGpu[0] + 2 * padding2 + margin,
				mRectTxt.bottom);
		//点击框
		mTxtGpuClickRect = new RectF(mRectTxt.left, mRectTxt.top,	
				mRectTxt.left + mRectTxt.width() / 2, mRectTxt.bottom);
		mTxtChangeClickRect = new RectF(mRectTxt.left + mRectTxt.width() / 2, mRectTxt.top,	
				mRectTxt.right, mRectTxt.bottom);
	}
	
	@Override
	public boolean contain(MotionEvent e){
		// The button areas are tested whether or not mDrawBtn has them drawn.
		return mTxtGpuClickRect.contains(e.getX() - mRectBound.left, e.getY() - mRectBound.top) ||
			mTxtChangeClickRect.contains(e.getX() - mRectBound.left, e.getY() - mRectBound.top);
	}
	
	@Override
	public boolean onClick(MotionEvent e, RenderEntity renderEdit, RenderEntity.OnClickListener listener){
		 if(mTxtGpuClickRect.contains(e.getX() - mRectBound.left, e.getY() - mRectBound.top)){	
			 if(listener != null){
				 listener.onClick("gpu_photo", renderEdit);
			}
			return true;
		 }else 	if(mTxtChangeClickRect.contains(e.getX() - mRectBound.left, e.getY() - mRectBound.top)){	
			 if(listener != null){
				 listener.onClick("change_photo", renderEdit);
				}
			return true;
		 }
		 return false;
	}
	
	@Override
	public void draw(Canvas canvas){
		// The frame is drawn in screen coordinates; the buttons below are drawn relative to the
		// bounds.
		canvas.drawRect(mRectBound, mPaint);
		if(mDrawBtn){
			canvas.save();
			canvas.translate(mRectBound.left, mRectBound.top);
			mPaintBtn.setColor(Color.BLACK);
			canvas.drawRoundRect(mRectTxt, mRectTxt.height() / 2, mRectTxt.height()  / 2, mPaintBtn);
			mPaintBtn.setColor(Color.WHITE);
			canvas.drawText(mTxtGpu, 
					mRectTxt.left + (mRectTxt.width() / 2 - mMeasureGpu[0]) / 2, 
					mRectTxt.bottom - (mRectTxt.height() - mMeasureGpu[1]) / 2 - mMeasureGpu[2], mPaintBtn);
			canvas.drawText(mTxtChange, 
					mRectTxt.left + mRectTxt.width() / 2 + (mRectTxt.width() / 2 - mMeasureChange[0]) / 2, 
					mRectTxt.bottom - (mRectTxt.height() - mMeasureChange[1]) / 2 - mMeasureChange[2], mPaintBtn);
			canvas.drawRect(mTxtMarginRect, mPaintBtn);
			canvas.restore();
		}
	}
	
	private float[] measureText(String text){
		Paint.FontMetrics fm = mPaintBtn.getFontMetrics();
		float top = fm.ascent;
		float bottom = fm.descent;
		float width = mPaintBtn.measureText(text);
		// The height is truncated to an int before being stored as a float.
		int height = (int) (bottom - top);
		return new float[]{width, height, bottom};
	}
}
