/*
 * Decodes local images and video thumbnails on background thread pools, and writes compressed
 * copies of images to disk. Both flows build a key from the path and Options, then look up or
 * create a FutureTask while holding a lock on the matching LruCache. Results reach callers on the
 * main thread through a Handler created for each task. Callers who arrive while a task for the
 * same key is still running are queued by that key and served when the Handler fires. Callers who
 * arrive after the task has finished get the stored result at once.
 */
package com.ralsadex.lehuo.manage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.MediaFile;
import com.ralsadex.lehuo.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 管理加载本地图片类
 */
public class LocalImageLoader {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static LocalImageLoader mInstance = new LocalImageLoader();

	private LocalImageLoader() {
	}

	public static LocalImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * Callers waiting on an unfinished image load, keyed like mMemoryCache; the task's Handler
	 * serves this list and removes it on the main thread.
	 */
	private HashMap<String, ArrayList<PendingCallback>> mDuplicateTask = new HashMap<>();
	/**
	 * Same role for compression tasks, but it holds only listeners.
	 */
	private HashMap<String, ArrayList<LocalImageCompressListener>> mDuplicateClipTask = new HashMap<>();

	/**
	 * 加载图片资源的线程池
	 */
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(10);

	/**
	 * A separate pool of four threads, so compressions do not take threads away from image
	 * loading.
	 */
	private ExecutorService mClipThreadPool = Executors.newFixedThreadPool(4);

	/**
	 * 缓存图片异步任务，避免重复执行
	 */
	private LruCache<String, Future<Bitmap>> mMemoryCache = new LruCache<String, Future<Bitmap>>(50) {
		@Override
		protected int sizeOf(String key, Future<Bitmap> bitmap) {
			// Each entry counts as one, so the cache holds at most 50 tasks instead of measuring
			// bitmap bytes; an evicted task is rebuilt on the next request.
			return 1;
		}

	};

	/**
	 * Holds up to 30 compression Futures, one unit each; finished entries are reused, including
	 * those whose result is an empty string.
	 */
	private LruCache<String, Future<String>> mClipCache = new LruCache<String, Future<String>>(30) {
		@Override
		protected int sizeOf(String key, Future<String> bitmap) {
			return 1;
		}
	};

	public interface ImageLoaderListener {
		void onImageLoaded(String path, Bitmap bitmap);
	}

	public interface LocalImageCompressListener {
		/**
		 * @param sourcePath
		 *            源图片本地路径
		 * @param path
		 *            压缩后本地路径
		 */
		void onCompressFinish(String sourcePath, String path);
	}

	public void loadNativeImage(String path, Options opt, ImageLoaderListener listener) {
		loadNativeImage(path, null, opt, listener);
	}

	public void loadNativeImage(String path, ImageView imageView, Options opt) {
		loadNativeImage(path, imageView, opt, null);
	}

	/**
	 * Returns at once when there is neither a view nor a listener to receive the result. The path
	 * must be non-null, since getKey runs before the try block.
	 */
	public void loadNativeImage(String path, ImageView imageView, Options opt,
			ImageLoaderListener listener) {
		if (imageView == null && listener == null) {
			return;
		}
		if (imageView != null && opt != null && opt.defaultIcon != 0) {
			imageView.setImageResource(opt.defaultIcon);
		}
		final String key = getKey(path, opt);
		if (imageView != null) {
			// Tagging the view with the key lets finishLoad skip a view that has since been bound
			// to another image.
			imageView.setTag(R.string.image_loader, key);
		}
		final ImageView finalImageView = imageView;
		final ImageLoaderListener finalListener = listener;
		try {
			Future<Bitmap> f;
			boolean isDuplicateTask = false;
			boolean isNewTask = false;
			synchronized (mMemoryCache) {
				f = mMemoryCache.get(key);
				if (f != null && !f.isDone()) {
					isDuplicateTask = true;
				}
				// A task is created when none is cached, or when the finished one holds a recycled
				// bitmap. A finished task with a null result is not recreated, so that null is
				// served again until the entry leaves the cache.
				if (f == null
						|| (f.isDone() && f.get() != null && f.get().isRecycled())) {
					// This Handler captures the first caller's view and listener, and runs on the
					// main looper so views are only touched there.
					Handler mHander = new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							finishLoad(finalImageView, key, finalListener, (Bitmap) msg.obj);

							// Callers queued while the task was running get the same bitmap; their
							// list is then removed so a later load starts clean.
							ArrayList<PendingCallback> callbackBeans = mDuplicateTask.get(key);
							if (callbackBeans != null) {
								for (PendingCallback callbackBean : callbackBeans)
									finishLoad(callbackBean.imageView, key, callbackBean.listener,
											(Bitmap) msg.obj);
								mDuplicateTask.remove(key);
							}
						}
					};
					LoadNativeImageTask task = new LoadNativeImageTask(mHander,
							path, opt);
					FutureTask<Bitmap> futureTask = new FutureTask<Bitmap>(task);
					// Stored under the lock before submitting, so a concurrent caller with the
					// same key finds this task instead of starting a second one.
					mMemoryCache.put(key, futureTask);
					f = futureTask;
					isNewTask = true;
					mImageThreadPool.submit(futureTask);
				}
			}

			// A new task is excluded here because its Handler already delivers to this caller;
			// without this check a quick task could deliver twice.
			if (f.isDone() && !isNewTask) {//引用到已经执行完成的任务
				finishLoad(imageView, key, listener, f.get());
			} else if (isDuplicateTask) {//引用到正在执行的任务，后继的任务进入到重复队列中来
				ArrayList<PendingCallback> callbackBeans = mDuplicateTask.get(key);
				if (callbackBeans == null) {
					callbackBeans = new ArrayList<>();
				}
				callbackBeans.add(new PendingCallback(imageView, listener));
				mDuplicateTask.put(key, callbackBeans);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when f.get throws, for example on a cancelled or failed task. The entry is
			// dropped so the next request retries, and this caller receives null.
			synchronized (mMemoryCache) {
				mMemoryCache.remove(key);
			}
			finishLoad(imageView, key, listener, null);
		}
	}

	private void finishLoad(ImageView imageView, String key, ImageLoaderListener listener, Bitmap result) {
		// The view is set only if its tag still matches, so a null result clears the image instead
		// of keeping the default icon. The listener receives the key, not the source path.
		if (imageView != null && imageView.getTag(R.string.image_loader).equals(key)) {
			imageView.setImageBitmap(result);
		}
		if (listener != null) {
			listener.onImageLoaded(key, result);
		}
	}

	/**
	 * 根据图片路径和options生成key值
	 */
	public String getKey(String path, Options opt) {
		// Example: with null options the key is the decimal string of path.hashCode(); otherwise
		// it is the hash of path + "_" + opt.toString(). defaultIcon is not in toString, so
		// options that differ only in defaultIcon share one key and one result.
		return opt == null ? "" + path.hashCode() : "" + (path + "_" + opt.toString()).hashCode();
	}

	/**
	 * Runs on mImageThreadPool; its bitmap reaches callers through the Handler message as well as
	 * through the Future.
	 */
	private class LoadNativeImageTask implements Callable<Bitmap> {
		private Handler mHandler;
		private String mPath;
		private Options mOptions;

		/**
		 * @param handler      任务结束后，执行回调的handler
		 * @param path          本地图片路径
		 * @param options      图片参数
		 */
		public LoadNativeImageTask(Handler handler, String path,
								   Options options) {
			this.mHandler = handler;
			this.mPath = path;
			this.mOptions = options;
		}

		@Override
		public Bitmap call() {
			Bitmap bitmap = null;
			if (Util.isSDcardAvailabel()) {
				String key = getKey(mPath, mOptions);
				// The disk copy is tried first; it is named by the same key, so each Options
				// variant of a path gets its own file.
				File file = getBitmapFile(key);
				if (file != null && file.exists()) {
					bitmap = BitmapUtil.getBitmapFromFile(file.getAbsolutePath(), null, mOptions);
				}
				if (bitmap == null) {
					if (MediaFile.isVideoFileType(mPath)) {
						bitmap = BitmapUtil.getVideoThumbnail(mPath, mOptions == null ? 0 : mOptions.width,
								mOptions == null ? 0 : mOptions.height);
					} else {
						bitmap = decodeBitmapFromFile(mPath, mOptions);
					}
				}
				// Written only after a fresh decode, as PNG data into a file whose name the key's
				// getBitmapFile gives a .jpg ending.
				if (bitmap != null && file != null && !file.exists()) {
					saveBitmapFile(bitmap, key, Bitmap.CompressFormat.PNG);
				}
			}
			// Sent even when bitmap is null, so the Handler always delivers and clears the waiting
			// list.
			Message msg = mHandler.obtainMessage();
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
			return bitmap;
		}
	}

	/**
	 * Cancels every unfinished compression task except those whose key matches one of the given
	 * paths under getDefaultClipOptions. Tasks started with other options hash to other keys, so
	 * they are cancelled too. Iterating a snapshot allows entries to be removed from mClipCache
	 * inside the loop.
	 */
	public void cancelClipTaskExcept(ArrayList<String> taskList) {
		ArrayList<String> keys = new ArrayList<>();
		for (String task : taskList) {
			keys.add(getKey(task, getDefaultClipOptions()));
		}
		Map<String, Future<String>> temp = mClipCache.snapshot();
		for (Map.Entry<String, Future<String>> entry : temp.entrySet()) {
			if (!entry.getValue().isDone() && !keys.contains(entry.getKey())) {
				mClipCache.remove(entry.getKey()).cancel(true);
				LogUtil.e("qlc", "clip task canceled");
			}
		}
	}

	public void cancelClipTaskExcept(String path) {
		ArrayList<String> taskList = new ArrayList<>();
		taskList.add(path);
		cancelClipTaskExcept(taskList);
	}

	public String saveBitmapFile(Bitmap bitmap, String bitmapName, Bitmap.CompressFormat format) {
		File file = getBitmapFile(bitmapName);
		// Returns an empty string when no external cache directory is available.
		if (file == null) return "";
		BitmapUtil.saveBitmapFile(bitmap, file, format);
		return file.getAbsolutePath();
	}

	public File getBitmapFile(String bitmapName) {
		// Files go to <external cache>/image/<name>.jpg; null is returned when the app has no
		// external cache directory.
		File baseFile = ApplicationImp.getInstance().getExternalCacheDir();
		if (baseFile == null) return null;
		File file = new File(baseFile.getAbsolutePath() + File.separator + "image");
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		return new File(file, bitmapName + ".jpg");
	}

	private Bitmap decodeBitmapFromFile(String srcPath, Options options) {
		Bitmap bitmap;
		// 获取图片宽高，并不读取到内存中
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);
		// Both values being -1 means the bounds decode failed. Sampling then falls back to 1, and
		// the full decode below is still attempted.
		if (newOpts.outWidth == -1 && newOpts.outHeight == -1) {
			newOpts.inSampleSize = 1;
		} else {
			if (options == null) {
				newOpts.inSampleSize = computeScale(newOpts, 0, 0, false);
			} else {
				newOpts.inSampleSize = computeScale(newOpts,
						options.width, options.height, options.clip);
			}
		}
		newOpts.inJustDecodeBounds = false;
		// Clipping and then corner rounding are applied to this decoded bitmap, in that order.
		bitmap = BitmapUtil.getBitmapFromFile(srcPath, newOpts, options);
		if (options != null && options.clip) {
			bitmap = BitmapUtil.getClipBitmap(bitmap, options.width, options.height);
		}
		if (options != null && options.radius != 0) {
			bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, options.radius);
		}
		return bitmap;
	}

	private int computeScale(BitmapFactory.Options options, int width, int height,
							 boolean clip) {
		int scale = 1;
		// A zero width or height means no target, so scale stays 1. Example: a 4000x3000 image
		// with a 1080x1920 target gives widthScale floor(3.70)=3 and heightScale floor(1.56)=1.
		// Clip takes 1, so both sides still cover the target; otherwise it takes 3. Floor can
		// leave the result above the target, and 500x2000 gives 0 and 1, where BitmapFactory
		// treats 0 like 1.
		if (width != 0 && height != 0) {
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			if (outWidth > width || outHeight > height) {
				int widthScale = (int) Math.floor((float) outWidth / width);
				int heightScale = (int) Math.floor((float) outHeight / height);
				if (clip) {
					scale = widthScale < heightScale ? widthScale : heightScale;
				} else {
					scale = widthScale < heightScale ? heightScale : widthScale;
				}
			}
		}
		return scale;
	}

	/**
	 * Decode parameters that also shape the cache key through toString. Width and height start at
	 * the screen's pixel size, so a fresh Options always has a non-zero target. A non-zero radius
	 * rounds corners, size is passed to compression, and defaultIcon is shown while loading.
	 */
	public static class Options {
		public int width;
		public int height;
		public boolean clip;
		public int radius;
		public int size;
		public int defaultIcon;

		public Options() {
			DisplayMetrics metrics = ApplicationImp.getInstance().getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}

		@Override
		public String toString() {
			return "width:" + width + ",height:" + height + ",clip:" + clip
					+ ",radius:" + radius + ",size:" + size;
		}
	}

	/**
	 * A fixed 1080x1920 target with size 400, no clip and no rounding; cancelClipTaskExcept
	 * rebuilds compression keys from these same values.
	 */
	private Options getDefaultClipOptions() {
		Options mOptions = new Options();
		mOptions.width = 1080;
		mOptions.height = 1920;
		mOptions.size = 400;
		return mOptions;
	}

	/**
	 * @param path 本地路径
	 * @param listener 加载完成后，回调
	 */
	public void compressImageFile(String path, LocalImageCompressListener listener) {
		compressImageFile(path, getDefaultClipOptions(), listener);
	}

	/**
	 * Returns with no callback for a null path; without an SD card the listener gets an empty
	 * string at once.
	 */
	public void compressImageFile(final String path, final Options options, LocalImageCompressListener listener) {
		if (path == null) return;
		if (!Util.isSDcardAvailabel()) {
			if (listener != null) {
				listener.onCompressFinish(path, "");
			}
			return;
		}
		try {
			boolean isDuplicateTask = false;
			boolean isNewTask = false;
			final String key = getKey(path, options);
			Future<String> f;
			synchronized (mClipCache) {
				f = mClipCache.get(key);
				if (f != null && !f.isDone()) {
					isDuplicateTask = true;
				}
				// Unlike image loading, only a missing entry starts a task, so a finished result,
				// even an empty one, is reused while it stays cached.
				if (f == null) {
					final LocalImageCompressListener finalListener = listener;
					Handler mHander = new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							if (finalListener != null)
								finalListener.onCompressFinish(path, (String) msg.obj);

							ArrayList<LocalImageCompressListener> callbackBeans = mDuplicateClipTask.get(key);
							if (callbackBeans != null) {
								for (LocalImageCompressListener callbackBean : callbackBeans) {
									if (callbackBean != null) {
										callbackBean.onCompressFinish(path, (String) msg.obj);
									}
								}
								mDuplicateClipTask.remove(key);
							}
						}
					};
					CompressImageFileTask task = new CompressImageFileTask(mHander, path, options);
					FutureTask<String> futureTask = new FutureTask<String>(task);
					mClipCache.put(key, futureTask);
					f = futureTask;
					isNewTask = true;
					mClipThreadPool.submit(futureTask);
				}
			}

			if (f.isDone() && !isNewTask) {//引用到已经执行完成的任务
				if (listener != null) {
					listener.onCompressFinish(path, f.get());
				}
			} else if (isDuplicateTask) {//引用到正在执行的任务，后继的任务进入到重复队列中来
				ArrayList<LocalImageCompressListener> callbackBeans = mDuplicateClipTask.get(key);
				if (callbackBeans == null) {
					callbackBeans = new ArrayList<>();
				}
				callbackBeans.add(listener);
				mDuplicateClipTask.put(key, callbackBeans);
			}
		} catch (Exception e) {
			// Reached when, for instance, f.get throws for a task that cancelClipTaskExcept
			// cancelled; this caller then gets an empty string.
			e.printStackTrace();
			if (listener != null) {
				listener.onCompressFinish(path, "");
			}
		}
	}

	/**
	 * Produces a compressed copy named by the key in the image cache directory and returns its
	 * absolute path, or an empty string when decoding fails.
	 */
	private class CompressImageFileTask implements Callable<String> {
		private Handler mHandler;
		private Options mOptions;
		private String mPath;

		/**
		 * @param handler      任务结束后，执行回调的handler
		 * @param path          本地图片路径
		 * @param options      图片参数
		 */
		public CompressImageFileTask(Handler handler, String path, Options options) {
			this.mHandler = handler;
			this.mOptions = options;
			this.mPath = path;
		}

		@Override
		public String call() {
			String res = "";
			String key = getKey(mPath, mOptions);
			File file = getBitmapFile(key);
			// An existing file for the key is returned without decoding again.
			if (file != null && file.exists()) {
				res = file.getAbsolutePath();
			} else {
				Bitmap bitmap = decodeBitmapFromFile(mPath, mOptions);
				if (bitmap != null) {
					// A non-zero size goes to BitmapUtil.compressImageToByte and the bytes are
					// written directly; otherwise the bitmap is saved as JPEG.
					if (mOptions != null && mOptions.size != 0) {
						byte[] bytes = BitmapUtil.compressImageToByte(bitmap, mOptions.size);
						file = getBitmapFile(key);
						FileUtil.saveBytesToFile(bytes, file);
						res = file.getAbsolutePath();
					} else {
						res = saveBitmapFile(bitmap, key, Bitmap.CompressFormat.JPEG);
					}
					// The bitmap is recycled once written, since only the file path is returned.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					if (TextUtils.isEmpty(res)) res = "";
				}
			}
			Message msg = mHandler.obtainMessage();
			msg.obj = res;
			mHandler.sendMessage(msg);
			return res;
		}
	}

	/**
	 * A caller's view and listener waiting on an in-flight load, served by that task's Handler.
	 */
	public static class PendingCallback {
		ImageView imageView;
		ImageLoaderListener listener;

		public PendingCallback(ImageView imageView, ImageLoaderListener listener) {
			this.imageView = imageView;
			this.listener = listener;
		}
	}
}
