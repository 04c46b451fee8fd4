/*
 * Pages through food search results for a list by extending the endless adapter. The library calls
 * cacheInBackground on a worker thread to fetch the next page, and while it returns true it then
 * calls appendCachedData to hand that page to the wrapped LazyAdapter. The page number is shared
 * state between calls and advances on each request. The constructor seeds the wrapped adapter with
 * the favourite ids stored in preferences.
 */
package com.torlavel.android.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.Foods;
import com.torlavel.android.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class EndlessSearchResultAdapter extends EndlessAdapter {

	private Cookie cookie;
	private Context context;
	int page = 1;
	ArrayList<Foods> foodItems;
	String query = "";
	private SharedPreferences prefs;

	/**
	 * The wrapped adapter must be a LazyAdapter, because both the constructor and appendCachedData
	 * cast it to that type.
	 */
	public EndlessSearchResultAdapter(Context context, ListAdapter wrapped,
			int pendingResource, Cookie cookie, String query) {
		super(context, wrapped, pendingResource);
		this.cookie = cookie;
		this.context = context;
		this.query = query;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		((LazyAdapter) getWrappedAdapter()).setFavIds(Utils.getFavouriteIds(prefs));
	}

	@Override
	protected boolean cacheInBackground() {
		boolean result = false;
		// Cleared first so that a failed or offline fetch can never append the previous page a
		// second time.
		foodItems = null;
		
		if (!Utils.isOnline(context)) {
			// This runs off the UI thread, so the toast is shown from the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context,
							context.getString(R.string.network_unavailable),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {

			// The post-increment asks for the current page and then moves on, so the first call
			// requests page 1. The counter also advances when the request fails, so that page is
			// not retried.
			TorlaVelResponse response = TorlaVel.search(context, cookie,
					query, page++);
			if (response != null
					&& response.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				foodItems = (ArrayList<Foods>) response.getData();
				// A missing or empty page returns false, which ends the endless loading.
				if (foodItems != null && foodItems.size() != 0) {
					result = true;
				}
			}	
		}
		
		return result;
	}

	@Override
	protected void appendCachedData() {

		// Checked again here because the field may have been cleared or left empty by the last
		// fetch.
		if (foodItems != null && foodItems.size() > 0) {
			LazyAdapter lazy = (LazyAdapter) getWrappedAdapter();
			lazy.addItems(foodItems);
		}
	}
}
