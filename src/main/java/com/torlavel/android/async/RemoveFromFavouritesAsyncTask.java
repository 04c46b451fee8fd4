/*
 * Removes one food id from the user's favourites on the server, then mirrors the removal locally.
 * A progress dialog covers the background TorlaVel.deleteFavourite call. On HTTP 200 the id is
 * taken out of the caller's list and out of the stored preferences, the adapter is redrawn and
 * NUTRITION_REFRESH is broadcast. Any other result, including null, shows a failure toast and
 * changes nothing.
 */
package com.torlavel.android.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class RemoveFromFavouritesAsyncTask extends
		AsyncTask<Void, Void, TorlaVelResponse> {

	public static final String TAG = "RemoveFromFavouritesAsyncTask";

	private Activity mActivity;
	private final ProgressDialog progressDialog;
	private BaseAdapter mAdapter;
	private Cookie mCookie;
	private int id;
	/**
	 * The caller's list, held by reference; success removes the id from it in place.
	 */
	private ArrayList<Integer> mFavIds;
	private SharedPreferences prefs;

	public RemoveFromFavouritesAsyncTask(Activity activity, Cookie cookie,
			BaseAdapter adapter, ArrayList<Integer> favIds, int id) {
		mActivity = activity;
		this.id = id;
		progressDialog = new ProgressDialog(mActivity);
		mCookie = cookie;
		mAdapter = adapter;
		mFavIds = favIds;
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(mActivity.getResources().getText(
				R.string.favourites_removing_item));
		progressDialog.show();
	}

	@Override
	protected TorlaVelResponse doInBackground(Void... params) {

		Log.d(TAG, "in doInBackground ");

		return TorlaVel.deleteFavourite(mActivity, mCookie, id);
	}

	@Override
	protected void onPostExecute(TorlaVelResponse result) {

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		Log.d(TAG, "in onPostExec and result is:" + result);

		if (result != null
				&& result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Toast.makeText(
					mActivity,
					mActivity.getResources().getText(
							R.string.favourites_remove_success),
					Toast.LENGTH_SHORT).show();
			// Boxing picks remove(Object) over remove(int index). For a list [12, 5] and id 5,
			// remove(5) would look for index 5 and throw, while this call removes the value 5. If
			// the id is absent, nothing is removed.
			mFavIds.remove(new Integer(id));
			// Keeps the stored set of favourite ids in step with the in-memory list, so later
			// screens do not show the item as a favourite again.
			Utils.removeFavouriteId(prefs, id);
			mAdapter.notifyDataSetChanged();

			// let anyone who cares know that a food item was un-favourite'd
			Intent intent = new Intent(
					"com.torlavel.android.app.intent.action.NUTRITION_REFRESH");
			mActivity.sendBroadcast(intent);

		} else {
			Toast
					.makeText(
							mActivity,
							mActivity.getResources().getText(
									R.string.favourites_remove_failure),
							Toast.LENGTH_SHORT).show();
		}

	}

}
