package com.ralsadex.lehuo;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.ralsadex.lehuo.manage.ImageManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application object: the app-wide Context (getInstance), a main-thread Handler and the
 * global set-up of the image loader and Calligraphy.
 */
public class ApplicationImp extends Application {

	private static ApplicationImp sInstance;

	/** Posts to the main thread from worker threads. */
	public static Handler mAppHandler = new Handler(Looper.getMainLooper());

	/** Font of the labels drawn on the story editor's photo buttons. */
	public Typeface mTypeface = Typeface.DEFAULT;

	public static ApplicationImp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Layouts name their fonts with the fontPath attribute (read by ActivityBase's
		// CalligraphyContextWrapper).
		CalligraphyConfig.initDefault(R.attr.fontPath);
		ImageManager.getImageLoader(this);
	}
}
