/*
 * Loads the device's images, and optionally its videos, from the MediaStore on a background thread
 * and hands a sorted Gallery to a listener on the main thread. loadGalleryData first checks that
 * external storage is mounted. It then merges the results of getVideo and getImages, which each
 * query the external content URI, skip rows whose files are missing or lie under the app's
 * external cache dir, and turn DATE_MODIFIED seconds into milliseconds. generateHeaderId numbers
 * the combined items before Gallery.sort runs, and the result is posted through
 * ApplicationImp.mAppHandler.
 */
package com.ralsadex.lehuo.data;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.model.Gallery;
import com.ralsadex.lehuo.model.GalleryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 管理用于显示的照片 url */
public class GalleryHelper {
	public interface LoadGalleryListener {
		public void onLoaded(Gallery gallery);

		public void onError();
	}

	public static void loadGalleryData(final boolean includeVideo,
			final LoadGalleryListener listener) {
		// If storage is not mounted, onError runs at once on the caller's thread and no worker
		// thread is started.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (listener != null) {
				listener.onError();
			}
			return;
		} else {

			new Thread() {
				public void run() {
					final Gallery gallery = new Gallery();
					// By default only images larger than 60 KB (61440 bytes) are kept; when videos
					// are included the threshold drops to 0, so every image with a size above 0 is
					// kept.
					int filterFileSize = 60 * 1024;
					if (includeVideo) {
						filterFileSize = 0;
						gallery.add(getVideo());
					}
					gallery.add(getImages(filterFileSize));
					// Header ids are handed out before sorting, in the order items were added,
					// with videos first when they are included.
					generateHeaderId(gallery.getmAllGallery());
					gallery.sort();

					// With a null listener the whole query still runs, and the result is simply
					// dropped.
					if (listener == null) return;
					ApplicationImp.mAppHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onLoaded(gallery);
						}
					});
				}
			}.start();

		}
	}

	/**
	 * 获取所有图片 过滤小于filterFileSize的文件
	 */
	static Gallery getImages(int filterFileSize) {
		final Gallery data = new Gallery();
		Cursor cursor = ApplicationImp
				.getInstance()
				.getContentResolver()
				.query(Media.EXTERNAL_CONTENT_URI, new String[] { MediaColumns.DATA,
						MediaColumns.DATE_MODIFIED }, Media.SIZE + " > ? ",
						new String[] { filterFileSize + "" }, null);

		// An empty or null cursor yields an empty Gallery rather than null.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) cursor.close();
			return data;
		}

		File baseFile = ApplicationImp.getInstance().getExternalCacheDir();
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			long time = cursor.getLong(cursor
					.getColumnIndex(MediaColumns.DATE_MODIFIED));
			// DATE_MODIFIED is in seconds, so 1500000000 becomes 1500000000000 ms.
			time = time * 1000;

			// Files inside the app's own external cache dir are left out of the gallery.
			if (baseFile != null && path.startsWith(baseFile.getAbsolutePath())) {
				continue;
			}
			File file = new File(path);
			// MediaStore rows can point at files that no longer exist on disk; those rows are
			// skipped.
			if (file == null || !file.exists()) {
				continue;
			}
			data.add(new GalleryItem(path, time));
		}
		cursor.close();
		return data;
	}

	/**
	 * 获取视频files
	 *
	 */
	static Gallery getVideo() {
		final Gallery data = new Gallery();
		Cursor cursor = ApplicationImp
				.getInstance()
				.getContentResolver()
				.query(Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaColumns.DATA, MediaColumns.DATE_MODIFIED },
						null, null, null);

		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) cursor.close();
			return data;
		}

		File baseFile = ApplicationImp.getInstance().getExternalCacheDir();
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			long time = cursor.getLong(cursor
					.getColumnIndex(MediaColumns.DATE_MODIFIED));
			time = time * 1000;
			if (baseFile != null && path.startsWith(baseFile.getAbsolutePath())) {
				continue;
			}
			File file = new File(path);
			if (file == null || !file.exists()) {
				continue;
			}
			// Unlike getImages, each item is built with an extra third argument of 1.
			data.add(new GalleryItem(path, time,
					1));
		}
		cursor.close();
		return data;
	}

	/**
	 * Items whose getDisTime strings are equal share one header id; ids start at 1 and rise in
	 * order of first appearance, so times A, B, A get 1, 2, 1.
	 */
	static void generateHeaderId(ArrayList<GalleryItem> nonHeaderIdList) {
		Map<String, Integer> mHeaderIdMap = new HashMap<String, Integer>();
		int mHeaderId = 1;
		for (GalleryItem mGridItem : nonHeaderIdList) {
			String time = mGridItem.getDisTime();
			if (!mHeaderIdMap.containsKey(time)) {
				mGridItem.setHeaderId(mHeaderId);
				mHeaderIdMap.put(time, mHeaderId++);
			} else {
				mGridItem.setHeaderId(mHeaderIdMap.get(time));
			}
		}
	}

}
