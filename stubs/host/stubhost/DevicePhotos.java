/*
 * Host stand-in: the device's own pictures. On a phone, photos lie on its storage and the system's
 * media provider (MediaStore, authority "media") lists them; Robolectric has neither. This puts
 * real JPEG files (and short videos) on the emulated external storage (marked mounted) and lists
 * them in a small media provider, so the app's own MediaStore queries find them.
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public final class DevicePhotos {

	private static Object sApp;

	private DevicePhotos() {
	}

	/**
	 * Writes a photo (a colour field with grain, about 100 KB) as folder/name on the external
	 * storage, dated dateModifiedMs, and lists it in MediaStore.Images. Returns its file.
	 */
	public static File add(String folder, String name, int rgb, long dateModifiedMs) throws IOException {
		mount();
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Random grain = new Random(name.hashCode());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int n = grain.nextInt(48) - 24;
				int r = clamp(((rgb >> 16) & 0xff) + n - y / 8);
				int g = clamp(((rgb >> 8) & 0xff) + n);
				int b = clamp((rgb & 0xff) + n + x / 10);
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		if (!ImageIO.write(image, "jpg", file)) {
			throw new IOException("no JPEG writer");
		}
		file.setLastModified(dateModifiedMs);
		warmUpNativeGraphics(file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModifiedMs / 1000);
		values.put(MediaStore.MediaColumns.WIDTH, image.getWidth());
		values.put(MediaStore.MediaColumns.HEIGHT, image.getHeight());
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/**
	 * Writes a 2-second 320x240 video as folder/name on the external storage (an MP4 box around
	 * one JPEG frame of colour rgb), dated dateModifiedMs, and lists it in MediaStore.Video. The
	 * device's media framework (MediaMetadataRetriever) is told its size, its length and that
	 * frame, so a thumbnail can be taken from it. Returns its file.
	 */
	public static File addVideo(String folder, String name, int rgb, long dateModifiedMs) throws IOException {
		mount();
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] frame = jpeg.toByteArray();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(20);
			out.writeBytes("ftypisom");
			out.writeInt(0x200);
			out.writeBytes("isom");
			out.writeInt(8 + frame.length);
			out.writeBytes("mdat");
			out.write(frame);
		}
		file.setLastModified(dateModifiedMs);
		warmUpNativeGraphics(file);
		String path = file.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		Bitmap picture = BitmapFactory.decodeByteArray(frame, 0, frame.length);
		for (long us = 0; us <= 2000000; us += 500000) {
			ShadowMediaMetadataRetriever.addFrame(path, us, picture);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModifiedMs / 1000);
		values.put(MediaStore.MediaColumns.WIDTH, 320);
		values.put(MediaStore.MediaColumns.HEIGHT, 240);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** Mounts the external storage and puts a media provider on this test's device. */
	private static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (sApp != RuntimeEnvironment.getApplication()) {
			// one provider for each test's device
			sApp = RuntimeEnvironment.getApplication();
			ProviderInfo info = new ProviderInfo();
			info.authority = MediaStore.AUTHORITY;
			Robolectric.buildContentProvider(MediaProvider.class).create(info);
		}
	}

	/**
	 * Robolectric's native graphics look up some JDK classes (file descriptors, NIO buffers) on
	 * first use and abort the JVM when that lookup fails on one of the app's worker threads; a
	 * first use here, on the test's own thread, does it once and for all.
	 */
	private static void warmUpNativeGraphics(File photo) throws IOException {
		try (FileInputStream in = new FileInputStream(photo)) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(in.getFD(), null, bounds);
		}
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/** The media provider: one table for images and one for videos, queried as MediaStore's are. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			for (String table : new String[]{"images", "video"}) {
				mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " _display_name TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER,"
						+ " width INTEGER, height INTEGER)");
			}
			return true;
		}

		private static String table(Uri uri) {
			return uri.getPathSegments().contains("video") ? "video" : "images";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(mDb.insert(table(uri), null, values)));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return mDb.delete(table(uri), selection, selectionArgs);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return mDb.update(table(uri), values, selection, selectionArgs);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
