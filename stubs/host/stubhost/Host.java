/*
 * Host stand-in: Robolectric is the device this app runs on here. These are the host's parts of a run:
 * the replacement server on this machine, the passing of time (the main looper and the network threads),
 * and screenshots of what an activity shows.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.Server;

public final class Host {

	private Host() {
	}

	/** Starts the replacement server on port 80 (the app's host names point at 127.0.0.1, stubs/hosts). */
	public static void startServer() throws IOException {
		try {
			Server.startShared(80, new File("stubs/data"));
		} catch (BindException alreadyRunning) {
			// another class loader of this JVM started it
		}
	}

	/** Lets the app run for ms milliseconds: the main looper's clock keeps pace with the network threads. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			sleep(20);
			advance(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds, at most timeoutMs; returns whether it held. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
			advance(20);
		}
	}

	/** Moves the app's clock on (delayed messages fall due). */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Saves what the activity shows as target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
