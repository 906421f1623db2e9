package com.ralsadex.lehuo.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.umeng.update.UmengUpdateAgent;

import java.io.File;

/**
 * Static helpers: unit conversion, screen size, network state, app version, APK install.
 */
public class Util {

	public static float getPixelsFromDp(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static float getPixelsFromSp(Context context, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics());
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Rounds half away from zero, so negative offsets convert symmetrically. */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(pxValue / scale);
	}

	public static int getDisplayWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isSDcardAvailabel() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Moves the view vertically from fromY to toY (translationY, px) over duration ms. */
	public static void animateTranslationY(View view, float fromY, float toY, long duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
		animator.setDuration(duration);
		animator.start();
	}

	/** Limits the number of characters the EditText accepts. */
	public static void setEditTextLength(EditText editText, int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	/** Width and height in px of the text drawn at the given text size. */
	public static float[] getTextSize(String text, float textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return new float[] { paint.measureText(text), bounds.height() };
	}

	public static String getAppVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static int getAppVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when at least one activity can handle the action, either bare or on a web link (the
	 * scanner opens scanned links with ACTION_VIEW; browsers only match intents with a scheme).
	 */
	public static boolean isInstalled(Context context, String action) {
		PackageManager pm = context.getPackageManager();
		return !pm.queryIntentActivities(new Intent(action),
				PackageManager.MATCH_DEFAULT_ONLY).isEmpty()
				|| !pm.queryIntentActivities(new Intent(action, Uri.parse("http://")),
						PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** Folder the app update APK is downloaded into (created if needed). */
	public static String getDownLoadDir(Context context) {
		File dir;
		if (isSDcardAvailabel()) {
			dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		} else {
			dir = new File(context.getFilesDir(), "download");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** Hands the downloaded APK to the system installer. */
	public static void installApk(File file, Context context) {
		// The installer runs in another process and must be able to read the file.
		file.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** Third-party app update check, run when the app's own version check finds nothing forced. */
	public static void openUpdateCheck(Activity activity) {
		UmengUpdateAgent.update(activity);
	}
}
