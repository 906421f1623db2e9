/*
 * Shows a full-width strip of filter previews in a popup; tapping one runs a GPUImage filter over
 * the source image on a background task and hands the output file path to the listener. Results
 * are cached on disk under a key hashed from path and index, so a repeat request returns the saved
 * file without filtering again. Showing and hiding play slide animations, and mIsAnimating drops
 * calls made while one is running. setSrcFile must be called before items are tapped, since each
 * task copies the path when created.
 */
package com.ralsadex.lehuo.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.ui.ActivityBase;
import com.ralsadex.lehuo.ui.adapter.FilterEffectAdapter;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.HorizontalListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GpuFilterPop extends PopupWindow implements AdapterView.OnItemClickListener{
	
	private ActivityBase mContext;
	private HorizontalListView mListView;
	private OnGpuFinish mListener;
	private GPUImage mGpuImage;
	private GpuTask mTask;
	private String mSrcFile;
	private FilterEffectAdapter mAdapter;
	/**
	 * True from the start to the end of a show or hide animation; while true, further show and
	 * dismiss calls are ignored.
	 */
	private boolean mIsAnimating;
	/**
	 * -1 until a filter is chosen through setSelection or a tap; it goes to the task as the index
	 * that, with the source path, forms the cache key.
	 */
	private int mCurrentFilterIndex = -1;

	public GpuFilterPop (ActivityBase context,OnGpuFinish listener){
		super();
		mContext = context;
		mListener = listener;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		View contentView = LayoutInflater.from(context).inflate(R.layout.gpu_filter_pop, null);
		mGpuImage = new GPUImage(context);
		mListView = (HorizontalListView)contentView.findViewById(R.id.filters);
		mListView.setOnItemClickListener(this);
		mAdapter = new FilterEffectAdapter(mContext);
		mListView.setAdapter(mAdapter);
		setContentView(contentView);
		// Full screen width and a fixed height of 83dp converted to pixels for the current
		// density.
		setWidth(metrics.widthPixels);
		setHeight((int)Util.getPixelsFromDp(mContext, 83));
		setFocusable(true);
		setOutsideTouchable(true);
		// With outside-touchable on, a background drawable lets taps outside the strip close the
		// popup, and that close goes through the animated dismiss below.
		setBackgroundDrawable(new BitmapDrawable());
	}
	
	/**
	 * Only highlights and records the index; no filter runs until an item is tapped.
	 */
	public void setSelection(int index){
		mCurrentFilterIndex = index;
		mAdapter.setSelect(index);
	}
	
	public void setSrcFile(String path){
		mSrcFile = path;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a listener a tap does nothing, not even the highlight.
		if(mListener != null){
			mAdapter.setSelect(position);
			if(mTask != null){
				// A cancelled AsyncTask does not reach onPostExecute, so a slow earlier filter
				// cannot report after a newer choice.
				mTask.cancel(true);
			}
			mCurrentFilterIndex = position;
			// doGpu applies whatever filter mGpuImage holds at run time, so the task sets its filter
			// under the same lock that covers its whole run.
			mTask = new GpuTask(mSrcFile, mCurrentFilterIndex, mListener);
			mTask.mFilter = mAdapter.getFilter(position);
			mTask.execute();
		}
	}
	
	/**
	 * Runs with whatever filter mGpuImage currently holds, since this task is given no filter of
	 * its own.
	 */
	public void gpuImageAsynch(String path,int index,OnGpuFinish listener){
		GpuTask task = new GpuTask(path, index, listener);
		task.execute();
	}
	
	/**
	 * Does the decode, filter and save on the calling thread, so on a cache miss the caller waits
	 * for all three.
	 */
	public String gpuImageSynch(String path,int index){
		return doGpu(path,index);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// A call during the previous animation is dropped, not queued.
		if(!mIsAnimating){
			super.showAtLocation(parent, gravity, x, y);
			Animation showAnima = AnimationUtils.loadAnimation(mContext, R.anim.pop_bottom_in);
			showAnima.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					mIsAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					mIsAnimating = false;
				}
			});
			getContentView().startAnimation(showAnima);
		}
	}
	
	@Override
	public void dismiss() {
		if(!mIsAnimating){
			// The real dismissal is deferred to onAnimationEnd so the slide-out stays visible; a
			// call during any animation is ignored.
			Animation showAnima = AnimationUtils.loadAnimation(mContext, R.anim.pop_bottom_out);
			showAnima.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					mIsAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					mIsAnimating = false;
					GpuFilterPop.super.dismiss();
				}
			});
			getContentView().startAnimation(showAnima);
		}
	}
	
	/**
	 * Each task keeps its own listener, path and index, so later changes to the popup's fields do
	 * not affect a task already started.
	 */
	class GpuTask extends AsyncTask<String,Integer, String>{

		private OnGpuFinish mListener;
		private String mSrcFile;
		private int mGpuIndex;
		private GPUImageFilter mFilter;
		
		public GpuTask(String src,int index,OnGpuFinish listener){
			mListener = listener;
			mSrcFile = src;
			mGpuIndex = index;
		}
		
		@Override
		protected void onPreExecute() {
			if(mListener != null){
				mListener.onPreGpu();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			synchronized (mGpuImage) {
				if(mFilter != null){
					mGpuImage.setFilter(mFilter);
				}
				return doGpu(mSrcFile, mGpuIndex);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(mListener != null){
				// The original path is passed back with the result so the listener can match the
				// output to its source.
				mListener.onGpuFinish(mSrcFile, result, mGpuIndex);
			}
		}
		
	}
	
	public interface OnGpuFinish{
		public void onPreGpu();
 		public void onGpuFinish(String originalPath,String destPath,int index);
	}
	
	/**
	 * Turns path plus index into a cache key and returns the cached path when one exists;
	 * otherwise decodes, filters, saves and frees both bitmaps. Example: path "/a.jpg" with index
	 * 3 gives "/a.jpg3", whose hashCode in decimal is the key. The filter object is not in the
	 * key, so the same path and index reuse the first file saved.
	 */
	private String doGpu(String path,int index){
		String key = path + index;
		key = key.hashCode()+"";
		String result = getGpuCacheFile(key);
		if(result == null){
			Bitmap src = BitmapUtil.getBitmapFromFile(path, null);
			Bitmap dest = mGpuImage.getBitmapWithFilterApplied(src);
			result = saveBitmapToFile(dest, key);
			src.recycle();
			dest.recycle();
		}
		return result;
	}
	
	private String getGpuCacheFile(String key){
		File file = LocalImageLoader.getInstance().getBitmapFile(key);
		// null means a cache miss; LocalImageLoader may name a file that has not been written yet.
		if(file != null && file.exists()){
			return file.getAbsolutePath();
		}
		return null;
	}
	
	private String saveBitmapToFile(Bitmap dest,String key){
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// JPEG at quality 80, encoded in memory before the file write.
		dest.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		try {
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = outStream.toByteArray();
		File file = LocalImageLoader.getInstance().getBitmapFile(key);
		FileUtil.saveBytesToFile(bytes, file);
		// This is the file getGpuCacheFile looks up for the same key, so the next doGpu with this
		// path and index returns it directly.
		return file.getAbsolutePath();
	}
}
