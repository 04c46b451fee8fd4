/*
 * Runs a camera scan session: it builds the preview layout, opens the camera once a preview
 * surface exists, and hands decoding to a CaptureActivityHandler, whose decoded barcodes come back
 * through handleDecode. The surface callbacks and the lifecycle share the hasSurface flag and the
 * handler field, so the camera is opened from onResume or from surfaceCreated, and the handler is
 * shut down in onPause before the camera driver closes. Two background tasks contact a status
 * service, one at launch and one per scan. Their replies switch the shared scanEnabled flag, which
 * handleDecode checks before passing a result to onBarcodeScanned. Subclasses supply the logo, the
 * beep sound and the three button actions.
 */
package com.ebay.redlasersdk.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.DiskCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 * 
 * Override this activity to do something useful with a scanned barcode, probably
 * as an activity result.
 */
public abstract class BarcodeScanActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Holds the barcode last passed to returnResult, and is null until then.
	 */
	public BarcodeResult getResult() {
		return result;
	}

	private static final String        TAG                      = "redlasersdkcapture";
																
	/**
	 * Message codes shared with CaptureActivityHandler and DecodeThread; DecodeThread switches on
	 * MSG_DECODE and MSG_QUIT and sends MSG_DECODE_SUCCEEDED or MSG_DECODE_FAILED to this
	 * activity's handler.
	 */
	public static final int            MSG_DECODE_SUCCEEDED     = 7747648;
	public static final int            MSG_DECODE_FAILED        = 7747649;
	public static final int            MSG_AUTOFOCUS            = 7747650;
	protected static final int         MSG_QUIT                 = 7747651;
	protected static final int         MSG_DECODE               = 7747652;
	public static final int            MSG_RESTART_SCAN         = 7747653;

	/**
	 * Volume for both channels of the beep, on MediaPlayer's 0 to 1 scale, applied in
	 * initBeepSound.
	 */
	private static final float         BEEP_VOLUME              = 0.10f;

	/**
	 * Created in initCamera and set back to null in onPause, so it is null whenever the camera is
	 * closed.
	 */
	private CaptureActivityHandler        handler;
	private ViewfinderView                viewfinderView;
	private MediaPlayer                   mediaPlayer;
	private BarcodeResult                 result;
	private ViewfinderButtonsView         mButtons;
	/**
	 * Screen size in pixels and display density, read once in onCreate and used to place the logo
	 * and to map touches to buttons.
	 */
	private int                           mHeight;
	private int                           mWidth;
	private float                         mDensity;
	/**
	 * True while the preview surface exists; it decides whether onResume opens the camera itself
	 * or waits for surfaceCreated.
	 */
	private boolean                       hasSurface;
	private boolean                       playBeep;
	private final MediaPlayer.OnCompletionListener   beepListener             = new BeepListener();
	private BarcodeScanLayout mBarcodeScanLayout;
	
	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	Handler getHandler() {
		return handler;
	}
	
	/**
	 * Must run after onCreate, because the buttons view comes from the layout built there; it also
	 * sets mButtons, which the logo's touch listener reads to count buttons.
	 */
	protected void setButtons(String button1text, String button2text, String button3text)
	{
		mButtons = mBarcodeScanLayout.mViewfinderButtonsView;
		mButtons.setButtonText(button1text, button2text, button3text);
	}
	/**
	 * Set in onCreate and read by DecodeThread when it builds its scanner.
	 */
	public String packName;
	private String appCode = "sdk";
	public String version = "1.0.0";
	private String udid = "";
	/**
	 * scanEnabled starts true and is changed only by the replies of StatusManagerTask and
	 * LogScanTask; doLaunchPing switches both network tasks off when the app code is rl.
	 */
	private boolean scanEnabled = true;
	private boolean doLaunchPing = true;
	/**
	 * Setup activity
	 * @param icicle Bundle
	 */
	public void onCreate(Bundle icicle, String _appCode) {
		// The Android lifecycle calls onCreate(Bundle), not this overload, so a subclass has to
		// call it from its own onCreate and pass an app code, which must be non-null because it is
		// compared with equals.
		super.onCreate(icicle);
		packName = getPackageName();
		appCode = _appCode;
		if (appCode.equals("rl"))
		{
			doLaunchPing = false;
			scanEnabled = true;
		}
		// The launch ping returns at once and its reply arrives later on the UI thread, so any
		// scan made before then sees the default scanEnabled value of true.
		if (doLaunchPing)
			sendLaunchPing();
		Log.d("redlaser", "Starting capture activity." );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
        mBarcodeScanLayout = new BarcodeScanLayout(this);
        setContentView(mBarcodeScanLayout);
        
        // These metrics are read only here, and onConfigurationChanged does not refresh them, so
        // the logo placement and touch mapping keep these values.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mWidth = displayMetrics.widthPixels;
        mHeight = displayMetrics.heightPixels;
        mDensity = displayMetrics.density;
        
        // setup logo
        ImageView logoView = mBarcodeScanLayout.mLogoView;
        logoView.setScaleType(ImageView.ScaleType.MATRIX);
        logoView.setImageResource(getLogoResource());
        
        // The logo is turned 270 degrees to run along the side of the screen and then shifted; on
        // a 480 by 800 screen at density 1.5 the shift is 240 + 150 = 390 pixels across and 800
        // down.
        Matrix logoMatrix = new Matrix();
        logoMatrix.postRotate(270.0F);
        logoMatrix.postTranslate((float) (mWidth / 2.0 + 100.0 * mDensity),
                                    mHeight);
        logoView.setImageMatrix(logoMatrix);
        
        // The logo view is the topmost full-size child of the layout, so button presses are worked
        // out here from where the finger is lifted, not by the buttons view.
        logoView.setOnTouchListener(new View.OnTouchListener()
        {
          public boolean onTouch(View view, MotionEvent motionEvent)
          {
        	float eX = motionEvent.getX();
        	float eY = motionEvent.getY();        	
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
            	// do nothing
            } else {
            	Rect button1Bounds = ViewfinderButtonsView.getButton1Bounds(mWidth,
            								mHeight, mDensity);
            	// Touches past the first button's edge are split by thirds of the screen height;
            	// with a height of 800, a release at y above 533 picks button 1, above 266 button
            	// 2, and anywhere else button 3, each only if that many buttons exist, otherwise
            	// nothing happens.
            	int buttons = mButtons.buttonCount();
            	// x corresponds to updown (vertical) because of screen orientation
            	if (eX > button1Bounds.top) {
            		// find out which button was clicked
            		if (eY > (mHeight*2/3) && buttons > 0)
            			onButton1Click();
            		else if (eY > (mHeight/3) && buttons > 1)
            			onButton2Click();
            		else if (buttons > 2)
            			onButton3Click();
            	}
            }
            // Returning true consumes every touch, including touches outside the button strip.
            return true;
          }
        });

		// The camera manager is set up here, before onResume opens the driver and before the
		// viewfinder first draws, because both go through CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = mBarcodeScanLayout.mViewfinderView;

		// With no handler and no surface, the first onResume registers the surface callback and
		// leaves camera start to surfaceCreated.
		handler = null;
		hasSurface = false;
	}
		
	/**
	 * Sends the app code, version, device identifier and software version to the status service;
	 * the array order must match the indices StatusManagerTask reads, and the identifier is kept
	 * in udid for later scan logs.
	 */
	private void sendLaunchPing() {
		 TelephonyManager mTelephonyMgr;
		 mTelephonyMgr = (TelephonyManager)
		    getSystemService(Context.TELEPHONY_SERVICE); 
		 udid = mTelephonyMgr.getDeviceId();
		 String os = "android" + mTelephonyMgr.getDeviceSoftwareVersion();
		 String[] urlParams = {appCode, version, udid, os};
		 new StatusManagerTask().execute(urlParams);
	}
	/**
	 * Reached only from handleDecode, and only while scanning is enabled; an override can handle
	 * the result without finishing.
	 */
	protected void onBarcodeScanned(BarcodeResult rawResult) {
		// Default behaviour is return barcode result
		returnResult(rawResult);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = mBarcodeScanLayout.mPreviewSurface;
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// playBeep is set again on each resume, and initBeepSound then builds a player only if
		// onPause released the old one.
		resetStatusView();
		playBeep = true;
		initBeepSound();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The handler is shut down before the camera driver closes, and it is cleared so that
		// initCamera creates a new one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
		// onResume prepares a new player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * The hasSurface guard stops a repeated callback from opening the camera twice, and onResume
	 * covers the case where the surface survived a pause.
	 */
	public final void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	/**
	 * Only the flag is cleared; the camera itself is closed in onPause.
	 */
	public final void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * setInRange uses postInvalidate, so a call from a thread other than the UI thread still
	 * schedules the redraw.
	 */
	void handleInRange(boolean inRange) {
		viewfinderView.setInRange(inRange);
	}

	/**
	 * A valid barcode has been found. Play a bleep and pass the result on,
	 * unless scanning has been disabled.
	 * 
	 * @param rawResult The contents of the barcode.
	 * @param barcode Not used.
	 */
	public final void handleDecode(BarcodeResult rawResult, Bitmap barcode) {
		// The beep plays before the scanEnabled check, so a scan is heard even when it is then
		// refused.
		playBeepSound();

		//may be disabled
		if (!scanEnabled) {
			// Pressing OK finishes the activity without this path setting a result.
			new AlertDialog.Builder(this)
			.setTitle("Scan Limit Reached")
			.setMessage("Sorry, but your device has reached the scan limit for this app.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	finish();
			    }
			}).show();
		} else {
			Log.d("BarcodeScanActivity", rawResult.getBarcodeType() + ": " + rawResult.EAN);
			if (doLaunchPing){
				// The order must match LogScanTask's indices: app code, device identifier,
				// barcode, type, then blank location and locale. The reply can change scanEnabled
				// for later scans.
				String[] urlParams = {appCode, udid, rawResult.EAN, rawResult.getBarcodeType(), "", ""};
				new LogScanTask().execute(urlParams);
			}
			onBarcodeScanned(rawResult);
		}
	}

	
	/**
	 * Default behaviour is to set the result content to the barcode value and
	 * finish this activity
	 * @param barcode the scanned barcode result
	 */
	protected final void returnResult(BarcodeResult barcode) {
		this.result = barcode;

		// The barcode value travels as the intent action, so the caller reads it with getAction on
		// the result intent.
		String valueToReturn = barcode.EAN;
		Intent intent = new Intent().setAction(valueToReturn);

		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected final void restartScan() {
		// Goes to the decode handler, which exists only between a successful initCamera and the
		// next onPause.
		getHandler().sendEmptyMessage(BarcodeScanActivity.MSG_RESTART_SCAN);
	}

	private void initBeepSound() {
		// A player is built only when none exists; onPause releases and clears it, so each resume
		// gets a fresh one.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(getBeepResource());
			// If loading or preparing the sound fails, the player is dropped and playBeepSound
			// stays silent until the next resume.
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private static class BeepListener implements MediaPlayer.OnCompletionListener {
		/**
		 * The listener class is static, so the player holds no reference to the activity through
		 * it.
		 */
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}
	
	private void playBeepSound() {
		// Does nothing if the sound could not be prepared or onPause has released the player.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// I/O and runtime failures from the driver both end in the same dialog, and the early
		// return leaves handler null, so decoding never starts.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			Log.e(TAG, e.toString());
			displayFrameworkBugMessageAndExit();
			return;
		}
		// The null check keeps a second handler from being made if a handler still exists when the
		// camera is reopened.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, true);
		}
	}

	/**
	 * Display an Alert indicating a problem with android
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("RedLaser");
		builder.setMessage("Sorry, the Android camera encountered a problem. You may need to restart the device.");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});
		builder.show();
	}

	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears any result bitmap and redraws the live viewfinder; it uses invalidate, so it has to
	 * run on the UI thread.
	 */
	public final void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Resource ids from subclasses: the logo image set in onCreate and the raw sound played on
	 * each handleDecode.
	 */
	protected abstract int getLogoResource();
	protected abstract int getBeepResource();
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	/**
	 * Called from the logo's touch listener for the third of the screen where the finger was
	 * lifted.
	 */
	protected abstract void onButton1Click();
	protected abstract void onButton2Click();
	protected abstract void onButton3Click();
	
	private class LogScanTask extends AsyncTask<String, Void, String> {

		/**
		 * Parameters are read by position from handleDecode's array, and any exception in the
		 * block gives a null result.
		 */
		protected String doInBackground(String... params) {
			String returnValue = null;
			try {
				String appCode = params[0];
				String udid = params[1];
				String barcode = params[2];
				String btype = params[3];
				String loc = params[4];
				String locale = params[5];
				String mCacheFileName = "LogScan.rl";
				String url = "http://203.0.113.15/logscan?app=" + appCode + "&udid=" + udid + 
				"&barcode=" + barcode + 
				"&btype=" + btype + 
				"&loc=" + loc + 
				"&locale=" + locale;
				// The request goes through DiskCache.loadUrl under its own cache file name, and
				// the reply text becomes the task's result.
				DiskCache dc = new DiskCache();
				InputStream is = dc.loadUrl(url, mCacheFileName);
				String newValue = dc.streamToString(is);
				returnValue = newValue;

			} catch (Exception ue) {
				String errMessage = ue.getMessage();
				Log.d("LogScanTask", errMessage);
			}
			return returnValue;
		}
		
		/**
		 * Runs on the UI thread: a null result leaves scanEnabled unchanged, the exact reply
		 * DENIED turns scanning off, and any other reply turns it back on.
		 */
		protected void onPostExecute(String disableCapture) {
			if (disableCapture != null){
				if (disableCapture.equals("DENIED")) {
					scanEnabled = false;
				} else {
					scanEnabled = true;
				}
			}
		}
	}
	
	private class StatusManagerTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			// Starts as NO, so a failure anywhere below leaves scanning enabled.
			String disableCapture = "NO";
			try {
				String appCode = params[0];
				String version = params[1];
				String udid = params[2];
				String os = params[3];
				String mCacheFileName = "GetInfo.rl";
				String url = "http://203.0.113.15/getstatus?v=" + version + "&app=" + appCode + "&udid=" + udid + "&os=" + os;
				DiskCache dc = new DiskCache();
				InputStream is = dc.loadUrl(url, mCacheFileName);
				String newValue = dc.streamToString(is);
				Log.d("PING_URL", url);
				// The reply is read as comma-separated fields, the second being key=value; for a
				// reply a=1,scan=YES the value is YES, and a reply with fewer fields throws and
				// falls back to NO.
				String scanStatus = newValue.split("\\,")[1];
				String[] scanStatusArray = scanStatus.split("\\=");
				Log.d("SCAN_DISABLED", scanStatusArray[1]);
				disableCapture = scanStatusArray[1];

			} catch (Exception ue) {
				String errMessage = ue.getMessage();
				Log.e("StatusManagerTask", errMessage);
				disableCapture = "NO";
			}
			return disableCapture;
		}
		
		protected void onPostExecute(String disableCapture) {
			// Only the exact, case-sensitive value YES turns scanning off.
			if (disableCapture.equals("YES")) {
				scanEnabled = false;
			} else {
				scanEnabled = true;
			}
		}
	}
}
