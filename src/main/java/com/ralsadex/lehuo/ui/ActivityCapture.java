/*
 * Opens the back camera only once the activity is resumed and the preview surface exists, then
 * hands the scan to CaptureHandler on the main thread. CaptureHandler works in step with
 * DecodeThread: each requested preview frame goes to the decode thread, and its success or failure
 * message comes back to the handler, which either acts on the code or asks for the next frame. A
 * focus cycle runs alongside while a frame is pending, and at most one frame is in flight at a
 * time. After a code is handled, no frame is asked for until a restart message arrives or the
 * activity is paused and resumed, which tears down and rebuilds the handler, its thread and the
 * camera.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.widget.ViewfinderView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 扫一扫: the camera preview with the viewfinder over it. Frames are read for a QR code on a
 * decode thread (ZXing); a code found beeps and decides the next screen:
 * "@@url?params" binds a TV (HTTPManager.getBoundTV) and ActivityScanResult shows the outcome,
 * an http(s) link goes to ActivityScanDialog, any other text to ActivityScanResult.
 * The scanner stays below those screens; coming back to it scans again. It never sets
 * RESULT_OK: ActivityMain reads that on its request code as a sign-out.
 */
public class ActivityCapture extends ActivityBase implements SurfaceHolder.Callback {

	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Delay in ms between the end of one focus pass and the start of the next.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 1500L;
	/**
	 * Left and right volume for MediaPlayer.setVolume, on its 0 to 1 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	private SurfaceView previewView;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; the camera is only given a display
	 * while it is true.
	 */
	private boolean hasSurface;
	private Camera camera;
	private boolean autoFocus;
	/**
	 * Frame size as the camera delivers it (landscape); it is used to read each frame's bytes and
	 * is passed to the viewfinder.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * Non-null only between a successful initCamera and onPause; the focus callback checks it to
	 * see whether the scan is still live.
	 */
	private CaptureHandler handler;
	private MediaPlayer beepPlayer;
	private boolean playBeep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
	}

	@Override
	protected void initViews() {
		super.initViews();
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the ringer mode is read again.
		initBeepSound();
		SurfaceHolder holder = previewView.getHolder();
		// If the surface outlived the pause, open the camera now; otherwise surfaceCreated will do
		// it.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Must run before closeCamera, because quitSynchronously calls stopPreview on the
		// still-open camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		closeCamera();
		// onResume adds the callback each time it finds no surface, so removing it here keeps it
		// from being registered twice.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		// Both onResume and surfaceCreated can reach this; the second call returns so the camera
		// is not opened twice.
		if (camera != null) {
			return;
		}
		try {
			// Returns the first back-facing camera, or null when the device has none.
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			configureCamera();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// no camera, or in use, or not allowed
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Created only once the camera is set up; its constructor starts the preview and asks for
		// the first frame.
		handler = new CaptureHandler();
	}

	/** Preview size nearest the screen, auto focus where there is one, shown upright in portrait. */
	private void configureCamera() {
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Camera sizes are landscape with width as the longer side, so they are matched against
		// the screen's sides sorted by length. Example: on a 1080x1920 screen, 1920x1080 scores 0
		// and 1280x720 scores 640+360=1000.
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			Camera.Size best = null;
			int bestDiff = Integer.MAX_VALUE;
			for (Camera.Size size : sizes) {
				int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
				// A strict comparison keeps the first of several equally close sizes.
				if (diff < bestDiff) {
					best = size;
					bestDiff = diff;
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
			}
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		autoFocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
		if (autoFocus) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
		// Rotates only the shown preview to portrait; the frame bytes stay landscape, which is why
		// decoding uses the delivered width and height.
		camera.setDisplayOrientation(90);
		// Reads back the size the camera actually uses, which is its default when no supported
		// sizes were listed.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		viewfinderView.setPreviewSize(previewWidth, previewHeight);
	}

	private void closeCamera() {
		if (camera != null) {
			// Drops a pending one-shot frame request before the camera is released.
			camera.setOneShotPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/** The next preview frame goes to the decode thread. */
	private void requestPreviewFrame(final Handler decodeHandler) {
		// One-shot: each request yields at most one frame, and the next is only asked for after
		// decode_failed or a restart.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				// arg1 and arg2 carry width and height so the decode thread can read the raw
				// bytes.
				decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
			}
		});
	}

	private void requestAutoFocus() {
		// Without auto focus the focus cycle never starts.
		if (!autoFocus) {
			return;
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				// After onPause the handler is null, so the cycle stops; otherwise the delayed
				// message only refocuses while state is PREVIEW.
				if (handler != null) {
					handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
				}
			}
		});
	}

	/** A code was read (main thread). */
	private void handleDecode(Result result) {
		playBeepSoundAndVibrate();
		viewfinderView.drawResult();
		String text = result.getText();
		// Empty text is the only case where the scanner restarts itself; the other branches leave
		// state at SUCCESS until a pause and resume.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, R.string.scan_faild, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(R.id.restart_preview);
		} else if (text.startsWith("@@")) {
			boundTV(text);
		} else if (URLUtil.isNetworkUrl(text)) {
			Intent intent = new Intent(this, ActivityScanDialog.class);
			intent.putExtra("result", text);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ActivityScanResult.class);
			intent.putExtra("result", text);
			startActivity(intent);
		}
	}

	private void boundTV(String code) {
		showProgressDialog();
		// The result screen opens on success and on failure alike; the boundTVSuccess extra tells
		// it which.
		HTTPManager.getBoundTV(code, new HTTPCallback<Object>() {
			@Override
			public void onSuccess(Object data) {
				showBoundResult(true);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				showBoundResult(false);
			}
		});
	}

	private void showBoundResult(boolean success) {
		dismissProgressDialog();
		Intent intent = new Intent(this, ActivityScanResult.class);
		intent.putExtra("boundTVSuccess", success);
		startActivity(intent);
	}

	private void initBeepSound() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; vibration below does not depend on it.
		playBeep = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		if (playBeep && beepPlayer == null) {
			// Makes the volume keys on this screen adjust the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Returns null if the sound cannot be loaded; the scan then only vibrates.
			beepPlayer = MediaPlayer.create(this, R.raw.beep);
			if (beepPlayer != null) {
				beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Rewinds after each play so the next start plays from the beginning.
						mp.seekTo(0);
					}
				});
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	/** Main-thread side of the scan: preview, auto focus, and what the decode thread found. */
	private final class CaptureHandler extends Handler {
		/**
		 * PREVIEW: a frame is requested or being decoded; SUCCESS: a code was handled and the loop
		 * waits for a restart; DONE: quitting.
		 */
		private static final int PREVIEW = 0;
		private static final int SUCCESS = 1;
		private static final int DONE = 2;

		private final DecodeThread decodeThread;
		private int state;

		CaptureHandler() {
			// Bound to the main looper, so results from the decode thread are handled where views
			// and activities can be used.
			super(Looper.getMainLooper());
			decodeThread = new DecodeThread(this);
			decodeThread.start();
			// Starting at SUCCESS lets the guard in restartPreviewAndDecode start the first scan.
			state = SUCCESS;
			camera.startPreview();
			restartPreviewAndDecode();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.auto_focus:
				// Focus repeats only while a frame is pending; after a success or a quit the cycle
				// ends.
				if (state == PREVIEW) {
					requestAutoFocus();
				}
				break;
			case R.id.restart_preview:
				restartPreviewAndDecode();
				break;
			case R.id.decode_succeeded:
				state = SUCCESS;
				handleDecode((Result) msg.obj);
				break;
			case R.id.decode_failed:
				// nothing in this frame: try the next one
				state = PREVIEW;
				requestPreviewFrame(decodeThread.getHandler());
				break;
			default:
				break;
			}
		}

		void quitSynchronously() {
			// DONE matches neither PREVIEW nor SUCCESS, so a late auto_focus or restart_preview
			// message does nothing.
			state = DONE;
			camera.stopPreview();
			// The quit message ends the decode looper; join waits up to 500 ms for a decode
			// already running to finish.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				decodeThread.join(500L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Discards replies that are already queued so none is handled after the camera closes.
			removeMessages(R.id.decode_succeeded);
			removeMessages(R.id.decode_failed);
			removeMessages(R.id.auto_focus);
		}

		private void restartPreviewAndDecode() {
			// Guards against a second frame request while one is pending; a restart that arrives
			// in PREVIEW is ignored.
			if (state == SUCCESS) {
				state = PREVIEW;
				requestPreviewFrame(decodeThread.getHandler());
				requestAutoFocus();
				viewfinderView.drawViewfinder();
			}
		}
	}

	/** Reads QR codes from preview frames (NV21: the luminance plane first) on its own looper. */
	private final class DecodeThread extends Thread {
		/**
		 * Released once run() has built the handler.
		 */
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private final Handler captureHandler;
		private final MultiFormatReader reader = new MultiFormatReader();
		private Handler handler;

		DecodeThread(Handler captureHandler) {
			super("decode");
			this.captureHandler = captureHandler;
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			// Called on the decode thread while it decodes, passing candidate points to the
			// viewfinder.
			hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
				@Override
				public void foundPossibleResultPoint(ResultPoint point) {
					viewfinderView.addPossibleResultPoint(point);
				}
			});
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				// Blocks the caller until run() has made the handler; CaptureHandler asks for it
				// right after start(), when it could still be null.
				handlerReady.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == R.id.decode) {
						decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					} else if (msg.what == R.id.quit) {
						// Ending the loop lets run() return, which is what quitSynchronously's
						// join waits for.
						Looper.myLooper().quit();
					}
				}
			};
			handlerReady.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			Result result = null;
			try {
				// NV21 stores the luminance plane first, so the first width*height bytes are read
				// as luminance. The crop is the whole frame, and false means the image is not
				// mirrored.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
						0, 0, width, height, false);
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				// Clears the reader's state between frames; being in finally, it also runs after a
				// frame with no code.
				reader.reset();
			}
			// Every frame gets exactly one reply, which keeps the one-frame-at-a-time loop going.
			if (result != null) {
				Message.obtain(captureHandler, R.id.decode_succeeded, result).sendToTarget();
			} else {
				Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
