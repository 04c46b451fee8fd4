// Stands in for the image loader library (com.google.android.imageloader.ImageLoader), which no
// Maven registry serves: pictures are fetched off the UI thread and set into the bound ImageView.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures by URL into image views. Each URL's bitmap is kept once loaded. A view remembers
 * the URL it was last bound to, so a late picture for an earlier URL is not shown in it.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/**
	 * Callers pass null; nothing is reported back.
	 */
	public interface Callback {
	}

	/** Loaded bitmaps by URL; written from the loader threads. */
	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The URL each view was last bound to; used on the UI thread only. */
	private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the picture at url in view: at once when it is already loaded, otherwise once a
	 * background download has finished and the view is still bound to url. A null or empty url
	 * loads nothing. Call on the UI thread.
	 */
	public void bind(final ImageView view, final String url, Callback callback) {
		mViewUrls.put(view, url);
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		Thread loader = new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				// The callback argument is never used in this stub, so a failed load goes
				// unreported. The library reports each finished load or error through its
				// Callback.
				if (bitmap == null) {
					return;
				}
				mCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					public void run() {
						if (url.equals(mViewUrls.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, TAG);
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * Downloads and decodes one picture; null when that fails.
	 */
	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not load " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
