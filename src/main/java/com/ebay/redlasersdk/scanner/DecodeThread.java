/*
 * Runs a message loop on its own thread that takes preview frames, passes each one with the
 * framing rectangle to a scanner, and posts the outcome to the activity's handler. Its handler is
 * created inside run(), so getHandler returns null until the thread has started and prepared its
 * looper. A quit message ends the loop, and with it the thread.
 */
package com.ebay.redlasersdk.scanner;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.RealtimeScanner;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
final class DecodeThread extends Thread {

    private static final String TAG = "DecodeThread";
    private Handler handler;
    private final BarcodeScanActivity activity;
    private final RealtimeScanner mScanner;

    /**
     * The activity's packName must already be set by onCreate, because the scanner is built with
     * it.
     */
    DecodeThread(BarcodeScanActivity activity) {
        this.activity = activity;
        this.mScanner = new RealtimeScanner(this.activity.packName);
    }

    Handler getHandler() {
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {

            // MSG_DECODE carries the frame bytes in obj and the width and height in arg1 and arg2;
            // any other code is ignored.
            public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case BarcodeScanActivity.MSG_DECODE:

                            decode((byte[]) msg.obj, msg.arg1, msg.arg2);

                            break;

                    case BarcodeScanActivity.MSG_QUIT:

                            Looper.myLooper().quit();

                            break;

                    }
            }

        };
        Looper.loop();
    }

    /**
     * Decode the data within the viewfinder rectangle, and time how long it
     * took. For efficiency, reuse the same scanner object from one decode to
     * the next.
     * 
     * @param data
     *            The YUV preview frame.
     * @param width
     *            The width of the preview frame.
     * @param height
     *            The height of the preview frame.
     */
    private void decode(byte[] data, int width, int height) {
        Log.v(TAG, "Attempting barcode decode");
        long start = System.currentTimeMillis();
        CameraManager cm = CameraManager.get();

        // The framing rectangle is held in screen coordinates and is converted to camera-frame
        // coordinates before it reaches the scanner.
        Rect activeRect = cm.getCameraRectFromScreenRect(cm.getFramingRect());
        // Set again for every frame because the activity replaces its handler on each resume after
        // onPause has cleared it.
        this.mScanner.setHandler(this.activity.getHandler());
        BarcodeResult rawResult = this.mScanner.ProcessFrame(data, width, height, activeRect);

        // Every frame gets exactly one reply, success carrying the result or failure with no
        // payload, so the activity always hears back.
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            Log.v(TAG, "Found barcode (" + (end - start) + " ms):\n"
                    + rawResult.toString());
            Message message = Message.obtain(activity.getHandler(),
                    BarcodeScanActivity.MSG_DECODE_SUCCEEDED, rawResult);
            message.sendToTarget();
        } else {
            Message message = Message.obtain(activity.getHandler(),
                    BarcodeScanActivity.MSG_DECODE_FAILED);
            message.sendToTarget();
        }
    }

}
