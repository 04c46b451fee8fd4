/*
 * Stands in for com.ebay.redlasersdk.scanner.CameraManager of the RedLaser scanner SDK,
 * which no registry serves: opens android.hardware.Camera, runs its preview and hands
 * single preview frames and autofocus results to handlers.
 */
package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The camera of the scan screen. The screen is shown in landscape, as the camera
 * delivers its frames, so a point on the screen maps to the frame by scaling alone.
 */
public final class CameraManager {
	/** Time between the end of one autofocus and the next. */
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Point screenResolution;
	private Point cameraResolution;
	private Rect framingRect;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/** Sends the next frame, once, to the handler that asked for it. */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, cameraResolution.x,
						cameraResolution.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	/** Tells the handler that asked, after a pause, that focusing has ended. */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				autoFocusHandler.sendMessageDelayed(
						autoFocusHandler.obtainMessage(autoFocusMessage, success),
						AUTOFOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Sets up the camera manager for the given application.
	 * 
	 * @param context the application
	 */
	public static void init(Context context) {
		if (cameraManager == null || cameraManager.context != context) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the camera and shows its preview on the surface.
	 * 
	 * @param holder the surface of the preview
	 * @throws IOException when the camera cannot show the preview there
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
			camera.setPreviewDisplay(holder);
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(metrics);
			screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			Camera.Size size = camera.getParameters().getPreviewSize();
			cameraResolution = new Point(size.width, size.height);
		}
	}

	/**
	 * Releases the camera.
	 */
	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			framingRect = null;
			previewing = false;
			previewHandler = null;
			autoFocusHandler = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * Asks for the next preview frame. It comes to the handler as a message with the
	 * given what, arg1 the frame width, arg2 its height and obj the frame data.
	 * 
	 * @param handler the handler to send the frame to
	 * @param message the what of the message
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * Asks the camera to focus. When it is done, the handler gets a message with the
	 * given what (obj: whether it succeeded) a moment later.
	 * 
	 * @param handler the handler to tell
	 * @param message the what of the message
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * The part of the screen to hold the barcode in: the middle half of the width and
	 * three quarters of the height.
	 * 
	 * @return the rectangle in screen pixels, or null while the camera is closed
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (camera == null) {
				return null;
			}
			int width = screenResolution.x / 2;
			int height = screenResolution.y * 3 / 4;
			int left = (screenResolution.x - width) / 2;
			int top = (screenResolution.y - height) / 2;
			framingRect = new Rect(left, top, left + width, top + height);
		}
		return framingRect;
	}

	/**
	 * @param screenRect a rectangle in screen pixels
	 * @return the same part of the preview frame, in frame pixels
	 */
	public Rect getCameraRectFromScreenRect(Rect screenRect) {
		return new Rect(screenRect.left * cameraResolution.x / screenResolution.x,
				screenRect.top * cameraResolution.y / screenResolution.y,
				screenRect.right * cameraResolution.x / screenResolution.x,
				screenRect.bottom * cameraResolution.y / screenResolution.y);
	}
}
