/*
 * Stands in for com.ebay.redlasersdk.scanner.CaptureActivityHandler of the RedLaser scanner
 * SDK, which no registry serves: runs the scan on the scan screen's thread, between the
 * camera and DecodeThread.
 */
package com.ebay.redlasersdk.scanner;

import android.os.Handler;
import android.os.Message;

import com.ebay.redlasersdk.BarcodeResult;

/**
 * Handles the scan messages on the scan screen's thread: asks the camera for frames for
 * the decode thread until one holds a barcode, and keeps the camera focusing.
 */
final class CaptureActivityHandler extends Handler {
	private static final long WAIT_MS = 5L;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final BarcodeScanActivity activity;
	private final DecodeThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	/**
	 * Starts the decode thread and the camera preview.
	 * 
	 * @param activity the scan screen
	 * @param startScanning whether to start reading frames now, or on MSG_RESTART_SCAN
	 */
	CaptureActivityHandler(BarcodeScanActivity activity, boolean startScanning) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity);
		decodeThread.start();
		decodeHandler = waitForDecodeHandler();
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		if (startScanning) {
			restartPreviewAndDecode();
		}
	}

	/** The decode thread makes its handler once it runs. */
	private Handler waitForDecodeHandler() {
		Handler handler;
		while ((handler = decodeThread.getHandler()) == null) {
			try {
				Thread.sleep(WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return handler;
	}

	@Override
	public void handleMessage(Message message) {
		if (state == State.DONE) {
			return;
		}
		switch (message.what) {
		case BarcodeScanActivity.MSG_AUTOFOCUS:
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, BarcodeScanActivity.MSG_AUTOFOCUS);
			}
			break;
		case BarcodeScanActivity.MSG_RESTART_SCAN:
			restartPreviewAndDecode();
			break;
		case BarcodeScanActivity.MSG_DECODE_SUCCEEDED:
			state = State.SUCCESS;
			activity.handleDecode((BarcodeResult) message.obj, null);
			break;
		case BarcodeScanActivity.MSG_DECODE_FAILED:
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, BarcodeScanActivity.MSG_DECODE);
			break;
		}
	}

	/**
	 * Stops the preview and ends the decode thread; no message is handled after this.
	 */
	void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message.obtain(decodeHandler, BarcodeScanActivity.MSG_QUIT).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(BarcodeScanActivity.MSG_DECODE_SUCCEEDED);
		removeMessages(BarcodeScanActivity.MSG_DECODE_FAILED);
		removeMessages(BarcodeScanActivity.MSG_AUTOFOCUS);
		removeMessages(BarcodeScanActivity.MSG_RESTART_SCAN);
	}

	private void restartPreviewAndDecode() {
		state = State.PREVIEW;
		CameraManager.get().requestPreviewFrame(decodeHandler, BarcodeScanActivity.MSG_DECODE);
		CameraManager.get().requestAutoFocus(this, BarcodeScanActivity.MSG_AUTOFOCUS);
		activity.drawViewfinder();
	}
}
