/*
 * Adds one food id to the user's favourites on the server in the background, then copies the
 * change into local state. onPreExecute shows a progress dialog, doInBackground calls
 * TorlaVel.addFavourite with the session cookie, and onPostExecute closes the dialog and checks
 * the result. Only an HTTP 200 response appends the id to the caller's list, saves it in default
 * preferences, redraws the adapter and broadcasts NUTRITION_REFRESH. A null response or any other
 * status shows a failure toast and leaves local state alone.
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

public class AddToFavouritesAsyncTask extends
		AsyncTask<Void, Void, TorlaVelResponse> {

	private static final String TAG = "AddToFavouritesAsyncTask";

	private Activity mActivity;
	private final ProgressDialog progressDialog;
	private BaseAdapter mAdapter;
	private Cookie mCookie;
	private int id;
	/**
	 * The caller's own list, held by reference and changed in place on success, so the caller sees
	 * the new id without a copy being returned.
	 */
	private ArrayList<Integer> mFavIds;
	private SharedPreferences prefs;

	public AddToFavouritesAsyncTask(Activity activity, Cookie cookie,
			BaseAdapter adapter, ArrayList<Integer> favIds, int id) {
		this.id = id;
		mActivity = activity;
		progressDialog = new ProgressDialog(mActivity);
		mCookie = cookie;
		mAdapter = adapter;
		mFavIds = favIds;
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(mActivity.getResources().getText(
				R.string.favourites_adding_item));
		progressDialog.show();
	}

	@Override
	protected TorlaVelResponse doInBackground(Void... params) {

		Log.d(TAG, "in doInBackground ");

		return TorlaVel.addFavourite(mActivity, mCookie, id);
	}

	@Override
	protected void onPostExecute(TorlaVelResponse result) {

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		Log.d(TAG, "in onPostExec and result is:" + result);

		// The null check comes first, so a request that produced no response counts as a failure
		// instead of throwing here.
		if (result != null
				&& result.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Toast
					.makeText(
							mActivity,
							mActivity.getResources().getText(
									R.string.favourites_add_success),
							Toast.LENGTH_SHORT).show();

			// Adding to local list
			mFavIds.add(id);
			// Saving to default preferences lets screens that read Utils.getFavouriteIds, such as
			// the search adapter, see this id later.
			Utils.addFavouriteId(prefs, id);
			// Called after the list changes so the redraw shows the new favourite state.
			mAdapter.notifyDataSetChanged();

			// let anyone who cares know that a food item was favourite'd
			Intent intent = new Intent(
					"com.torlavel.android.app.intent.action.NUTRITION_REFRESH");
			mActivity.sendBroadcast(intent);

		} else {
			Toast.makeText(
					mActivity,
					mActivity.getResources().getText(
							R.string.favourites_add_failure),
					Toast.LENGTH_SHORT).show();
		}

	}

}
