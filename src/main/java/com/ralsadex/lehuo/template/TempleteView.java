/*
 * Round ImageView that draws its drawable clipped to an oval and covers the part not yet
 * downloaded with a progress-coloured oval. As progress rises, that cover shrinks upward from the
 * bottom, and a centred percentage can be shown over it. setInfo binds a task and, if its download
 * is running, restarts it with this view's handler. That handler then feeds progress, start,
 * finish and error messages back into the view and the download listener. Taps reach the listener
 * set through setOnClickListener only once the template folder is ready, or when no task is bound.
 */
package com.ralsadex.lehuo.template;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;

public class TempleteView extends ImageView {
	private TempleteDownloadListener mTempleteDownloadListener;
	private OnClickListener mCustomOnclicClickListener;
	private final Paint mPaint = new Paint();
	private final Paint mProgressTxtPaint = new Paint();
	/**
	 * DST_IN keeps the drawable only where the white oval is opaque, which produces the circular
	 * clip.
	 */
	private PorterDuffXfermode mClipXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private PorterDuffXfermode mProgressXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	private Rect mRectProgress = new Rect();
	private int mProgressColor;
	private int progress = 0;
	/**
	 * Both oval bitmaps are created once, at the first drawn size, and then reused.
	 */
	private Bitmap mClipBitmap;
	private Bitmap mProgressBitmap;
	private boolean mShowProgressTxt;
	private TempleteTaskInfo mInfo;
	public TempleteView(Context context) {
		super(context);
		mProgressColor = context.getResources().getColor(R.color.progress_color);
		this.init();
	}

	public TempleteView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public TempleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView, defStyle, 0);
		// index 2 of CircleImageView holds the progress color
		mProgressColor = a.getColor(2, context.getResources().getColor(R.color.progress_color));
		a.recycle();
		this.init();
	}
	
	private void init(){
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(mProgressColor);
		mProgressTxtPaint.setAntiAlias(true);
		mProgressTxtPaint.setColor(Color.parseColor("#ffffff"));
		mProgressTxtPaint.setTextSize(Util.getPixelsFromSp(getContext(), 12));
		// The internal listener is installed through super because this class's setOnClickListener
		// only records the caller's listener.
		super.setOnClickListener(new OnDownloadClickListener());
	}
	
	private Bitmap makeCircleBitmap(int w,int h,int color){
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		c.drawOval(new RectF(0, 0, w, h), p);
		return bm;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		LogUtil.d("tst", "TempleteView : "+progress);
		Drawable localDrawable = getDrawable();
		if(localDrawable!=null){
			int width = getWidth();
			int height = getHeight();
			mRectProgress.left = 0;
			mRectProgress.top = 0;
			// The cover spans from the top down to this bottom edge. With height 200 and progress
			// 25, bottom = 200*(1-0.25) = 150, so the top 150 px stay covered; at 100 it shrinks
			// to 0 and nothing is covered.
			mRectProgress.bottom = (int) (height*(1-progress/100.0));
			mRectProgress.right = width;
			
			if(mClipBitmap==null){
				mClipBitmap = makeCircleBitmap(width,height, Color.parseColor("#ffffff"));
			}
			
			if(mProgressBitmap==null){
				mProgressBitmap = makeCircleBitmap(width,height, mProgressColor);
			}
			// An offscreen layer confines the DST_IN clip to the drawable, so content beneath the
			// view is not erased. restoreToCount then composites the layer back.
			int count = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			localDrawable.setBounds(0, 0, width, height);
			localDrawable.draw(canvas);
			mPaint.setXfermode(mClipXfermode);
			canvas.drawBitmap(mClipBitmap, 0, 0, mPaint);
			mPaint.setXfermode(mProgressXfermode);
			// Using the same rect as source and destination copies only the matching strip of the
			// progress oval, unscaled.
			canvas.drawBitmap(mProgressBitmap, mRectProgress, mRectProgress, mPaint);
			canvas.restoreToCount(count);
			if(mShowProgressTxt){
				String progressTxt = progress + "%";
				float[] size = Util.getTextSize(progressTxt, mProgressTxtPaint.getTextSize());
				// The text is centred with width and height from Util.getTextSize; the baseline
				// sits half a text height below the vertical centre.
				canvas.drawText(progressTxt, (getWidth()-size[0])/2, (getHeight()+size[1])/2, mProgressTxtPaint);
			}
		}
	}
	
	
	public int getProgress(){
		return this.progress;
	}
	
	public void setProgress(int progress){
		// Only values above 100 are clamped; every change redraws the view.
		this.progress = progress>100?100:progress;
		invalidate();
	}

	public TempleteTaskInfo getInfo() {
		return mInfo;
	}

	public void setInfo(TempleteTaskInfo mInfo) {
		// The percentage is hidden unless a running download is reattached below.
		this.mShowProgressTxt = false;
		this.mInfo = mInfo;
		if(mInfo!=null){
			if(!mInfo.isTempleteFolderOK()){
				if(DLManager.getInstance(getContext()).isDownloading(mInfo.baseUrl)){
					// Passing mHandler makes the running download report its messages to this
					// view.
					mInfo.startDownload(getContext(),mHandler, mInfo.url+"&"+"templeteview");
					this.mShowProgressTxt = true;
				}
				// For an unfinished folder, a stored progress of 100 shows as 0 and 130 as 30.
				mInfo.progress = mInfo.progress%100;
			}
			setProgress(mInfo.progress);
		}
	}
	
	

	public TempleteDownloadListener getTempleteDownloadListener() {
		return mTempleteDownloadListener;
	}

	public void setTempleteDownloadListener(
			TempleteDownloadListener templeteDownloadListener) {
		this.mTempleteDownloadListener = templeteDownloadListener;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		this.mCustomOnclicClickListener = l;
	}



	/**
	 * Created during construction, so it uses the looper of the thread that builds the view.
	 */
	private Handler mHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			TempleteTaskInfo info = (TempleteTaskInfo) msg.obj;
			// Messages without a task, with no bound info, or for any template other than the one
			// currently bound are ignored.
			if(info==null || mInfo==null || !info.getTemplateId().equals(mInfo.getTemplateId())){
				return;
			}
			switch(msg.what){
			case TempleteTaskInfo.MSG_DOWNLOAD_PROGRESS: // download progress
				
				if(mTempleteDownloadListener!=null){
					mTempleteDownloadListener.onProgress(info, info.progress);
				}
				if(info!=null){
					mInfo.progress = info.progress;
				}
				// During transfer the bound task copies the reported progress and shows the
				// percentage. Unzip start resets it to 0, finish copies the final value and hides
				// the text, and error hides the text without changing progress. The listener is
				// always notified before the view updates.
				mShowProgressTxt = true;
				setProgress(mInfo.progress);
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_START: // download started
				if(mTempleteDownloadListener!=null){
					mTempleteDownloadListener.onStart(mInfo);
				}
				mInfo.progress = 0;
				mShowProgressTxt = true;
				setProgress(mInfo.progress);
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_FINISH: // download finished
				if(mTempleteDownloadListener!=null){
					mTempleteDownloadListener.onSuccess(mInfo);
				}
				if(info!=null){
					mInfo.progress = info.progress;
				}
				mShowProgressTxt = false;
				setProgress(mInfo.progress);
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR: // download error
				if(mTempleteDownloadListener!=null){
					mTempleteDownloadListener.onError(mInfo, "download error");
				}
				mShowProgressTxt = false;
				setProgress(mInfo.progress);
				break;
			}
		}
	};
	
	private class OnDownloadClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(mInfo!=null){
				// Taps on a task whose folder is not ready do nothing.
				if(mInfo.isTempleteFolderOK()){
					clickSelect(v);					
				}
			}else{
				clickSelect(v);
			}
		}
		
		private void clickSelect(View v){
			if(mCustomOnclicClickListener!=null){
				// The tag carries the bound task, or null when none is set, so the outer listener
				// can read it from the view.
				v.setTag(mInfo);
				mCustomOnclicClickListener.onClick(v);
			}
		}
	};
	
}
