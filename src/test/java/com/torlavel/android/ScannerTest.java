/*
 * Robolectric tests of the barcode scanning screen and of the screens that open it. The first test
 * drives the camera path by hand. It builds RedLaserActivity and fires surfaceCreated, then feeds
 * a blank preview frame and a frame with a drawn EAN-13 code. Between frames it polls the main
 * looper while decoding runs off it, and it expects a scan-limit dialog rather than a returned
 * result. The second test checks that every opener starts RedLaserActivity, turns an OK result's
 * action into a search query, and turns a cancel into a toast.
 */
package com.torlavel.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ebay.redlasersdk.scanner.CameraManager;
import com.ebay.redlasersdk.scanner.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.torlavel.android.listview.EndlessSearchResultAdapter;
import com.torlavel.android.model.Food;
import com.torlavel.android.ui.FavouritesActivity;
import com.torlavel.android.ui.NutritionActivity;
import com.torlavel.android.ui.ProductActivity;
import com.torlavel.android.ui.RedLaserActivity;
import com.torlavel.android.ui.SearchActivity;
import com.torlavel.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScannerTest extends AppTestCase {

	/**
	 * A 13-digit EAN-13 code, used both to draw the barcode and as the query expected back.
	 */
	static final String CODE = "5000159400015";

	/** Runs the main looper while the decode thread works, until the condition holds. */
	static void poll(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 s in all. Each round runs the tasks posted to the
		// main looper, so results handed over by the decode thread get handled before the
		// condition is checked again.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void scanLimitServerStopsDecodedScan() throws Exception {
		// Gives every media data source empty info, so the shadow player accepts any sound the
		// screen prepares.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		// AsyncTasks executed while the activity is set up run inline and are done before setup()
		// returns. The finally restores the pool executor even if setup throws, so later tasks are
		// not run inline.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		ActivityController<RedLaserActivity> controller;
		try {
			controller = Robolectric.buildActivity(RedLaserActivity.class).setup();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		shadowOf(getMainLooper()).idle();
		RedLaserActivity a = controller.get();
		// Depends on the layout: the SurfaceView must be the first child of the first child of the
		// content view.
		SurfaceView sv = (SurfaceView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
		// Iterates over a copy, so callbacks that register or unregister during surfaceCreated
		// cannot disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
			cb.surfaceCreated(h);
		}
		// Reads private fields of the CameraManager singleton by name, so renaming camera or
		// previewHandler there breaks this test.
		Camera cam = ReflectionHelpers.getField(CameraManager.get(), "camera");
		assertTrue(shadowOf(cam).isPreviewing());
		try {
			// 640 × 480 × 3 / 2 = 460,800 bytes is a 4:2:0 frame at 640×480. Its first 307,200
			// bytes are luminance, and 0xFF there is white, so this frame holds no barcode.
			byte[] blank = new byte[640 * 480 * 3 / 2];
			Arrays.fill(blank, (byte) 0xFF);
			// Copied before the blank frame is handed to the camera, so the frame starts all white
			// whatever the callback does with blank.
			byte[] frame = blank.clone();
			shadowOf(cam).invokePreviewCallback(blank);
			// The test treats a set previewHandler as the sign that the decode path is running
			// before the real frame arrives.
			poll(() -> ReflectionHelpers.getField(CameraManager.get(), "previewHandler") != null);
			// The blank frame must not end in a dialog.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// every redraw darkens the four areas around the box, not only the first
			ViewfinderView viewfinder = ReflectionHelpers.getField(a, "viewfinderView");
			List<Paint.Style> styles = new ArrayList<>();
			// Records only the paint style of each drawRect call and draws nothing.
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawRect(float left, float top, float right, float bottom, Paint paint) {
					styles.add(paint.getStyle());
				}
			};
			viewfinder.onDraw(canvas);
			// The styles from the first draw are dropped, so only the second redraw is checked.
			styles.clear();
			viewfinder.onDraw(canvas);
			assertEquals(Collections.nCopies(4, Paint.Style.FILL), styles.subList(0, 4));

			// Encodes into a 300×100 matrix, where true marks a dark module.
			BitMatrix code = new EAN13Writer().encode(CODE, BarcodeFormat.EAN_13, 300, 100);
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						// The matrix is placed at column 170 and row 190, which centres it: (640 −
						// 300) / 2 = 170 and (480 − 100) / 2 = 190. The largest index is 289 × 640
						// + 469 = 185,429, still inside the luminance plane.
						frame[(190 + y) * 640 + 170 + x] = 0;
					}
				}
			}
			shadowOf(cam).invokePreviewCallback(frame);
			poll(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The limit ends the scan without a result: the result code stays RESULT_CANCELED, no
			// result intent is set and the activity is not finishing.
			assertEquals("Scan Limit Reached", shadowOf(dialog).getTitle().toString());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertNull(shadowOf(a).getResultIntent());
			assertFalse(a.isFinishing());
		} finally {
			// Pauses the activity even when an assertion fails, so its pause path always runs.
			controller.pause();
		}
	}

	@Test
	public void openersSearchReturnedCode() throws Exception {
		signIn();
		// ProductActivity needs a food as a JSON extra. The picture URL points at the API the test
		// talks to.
		Intent product = new Intent().putExtra(UIUtils.INTENT_EXTRA_FOOD_JSON, "{\"id\":1,\"name\":\"Dark Chocolate Bar\",\"food_picture_url\":\"" + api.baseUrl() + "/images/1.png\"}");
		Activity[] openers = { Robolectric.setupActivity(SearchActivity.class),
				Robolectric.setupActivity(NutritionActivity.class), Robolectric.setupActivity(FavouritesActivity.class),
				Robolectric.buildActivity(ProductActivity.class, product).setup().get() };
		for (Activity a : openers) {
			a.findViewById(R.id.button_action_barcode).performClick();
			Intent scan = shadowOf(a).getNextStartedActivity();
			assertEquals(RedLaserActivity.class.getName(), scan.getComponent().getClassName());
			// The scanned code travels as the result intent's action, not as an extra.
			shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().setAction(CODE));
			Intent next = shadowOf(a).getNextStartedActivity();
			// The opener's toString is the message, so a failure names the screen.
			assertEquals(a.toString(), SearchActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(CODE, next.getStringExtra(SearchManager.QUERY));
			// Cleared so that the toast check below can only see the toast shown for the cancel.
			ShadowToast.reset();
			shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
			assertEquals("Scan Cancelled", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}

		// Searching by the code must give exactly one row, the same food used for ProductActivity
		// above.
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra(SearchManager.QUERY, CODE)).setup().get();
		EndlessSearchResultAdapter endless = (EndlessSearchResultAdapter) ((ListView) s.findViewById(R.id.search_results_lv)).getAdapter();
		ListAdapter rows = endless.getWrappedAdapter();
		await(() -> rows.getCount() > 0);
		assertEquals(1, rows.getCount());
		assertEquals("Dark Chocolate Bar", ((Food) rows.getItem(0)).getName());
	}
}
