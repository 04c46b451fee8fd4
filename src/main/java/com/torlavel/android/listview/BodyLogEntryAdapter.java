/*
 * Fills a list of body log rows, each showing a date with an optional weight reading and an
 * optional body fat reading. getView reuses row views through ViewHolder and gives each row and
 * its menu icon a click listener bound to that row's position. Tapping the menu icon opens a
 * QuickAction popup whose delete item runs DeleteBodyLogEntryTask. That task sends one server
 * delete for each reading present, and only when every request it sent succeeds does it drop the
 * entry from mData and redraw the list.
 */
package com.torlavel.android.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.torlavel.android.api.TorlaVelResponse;
import com.torlavel.android.model.DuoBodyLogEntry;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

public class BodyLogEntryAdapter extends BaseAdapter implements OnClickListener {

	private LayoutInflater mInflater;
	private ArrayList<DuoBodyLogEntry> mData = new ArrayList<DuoBodyLogEntry>();
	private Cookie mCookie;
	private Activity mActivity;
	private DecimalFormat df = new DecimalFormat("#.#");

	private static final String TAG = "BodyLogEntryAdapter";

	public BodyLogEntryAdapter(Activity activity, Cookie cookie) {
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCookie = cookie;
	}

	/**
	 * Replaces the backing list by reference without calling notifyDataSetChanged, so the caller
	 * must trigger the redraw.
	 */
	public void setItems(ArrayList<DuoBodyLogEntry> duoBodyLogEntry) {
		mData = duoBodyLogEntry;
	}

	public void addItems(ArrayList<DuoBodyLogEntry> data) {
		mData.addAll(data);
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Like setItems, this does not notify the list; the caller refreshes it.
	 */
	public void addItem(DuoBodyLogEntry duo) {
		mData.add(duo);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DuoBodyLogEntry getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever earlier rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		
		// A null convertView means no recycled row is available. A new row is inflated and its
		// child views are cached in the tag, so later binds skip findViewById.
		if (convertView == null) { // If it's not recycled, initialize some attributes

			vi = mInflater.inflate(R.layout.row_health_profile, null);
			holder = new ViewHolder();
			holder.date = (TextView) vi.findViewById(R.id.row_health_profile_date_tv);
			holder.weight = (TextView) vi.findViewById(R.id.row_health_profile_weight_tv);
			holder.fat = (TextView) vi.findViewById(R.id.row_health_profile_bodyfat_tv);
			holder.more = (ImageView) vi.findViewById(R.id.context_rail_affordance);
			vi.setTag(holder);

		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		DuoBodyLogEntry entry = mData.get(position);

		// A null entry leaves the recycled row showing its old text and old listeners.
		if (entry != null) {

			holder.date.setText(entry.getLoggedOn());
			
			if (entry.getBodyWeightLogEntry() != null) {
				holder.weight.setVisibility(View.VISIBLE);
				holder.weight.setText("weight " + entry.getBodyWeightLogEntry().getValue() + " " + entry.getBodyWeightLogEntry().getUnit());
			} else {
				// GONE rather than INVISIBLE, so a row with no weight collapses instead of leaving
				// a blank gap.
				holder.weight.setVisibility(View.GONE);
			}

			if (entry.getBodyFatLogEntry() != null) {
				holder.fat.setVisibility(View.VISIBLE);
				holder.fat.setText("fat " + entry.getBodyFatLogEntry().getValue() + " " + entry.getBodyFatLogEntry().getUnit());
			} else {
				holder.fat.setVisibility(View.GONE);
			}

			// A fresh listener is made on every bind so that a recycled view carries the position
			// it shows now, not the one it was first built for.
			holder.more.setOnClickListener(new OnItemClickListener(position));
			vi.setOnClickListener(new OnItemClickListener(position));
		}
		return vi;
	}
	
	public static class ViewHolder {
		public TextView date;
		public TextView weight;
		public TextView fat;
		public ImageView more;
	}

	@Override
	public void onClick(View v) {
		Log.v(TAG, "Row button clicked " + v.getId());
	}

	/**
	 * Deletes the fat and weight readings of one combined entry as separate server calls, then
	 * removes the entry from the list only if no call failed.
	 */
	private class DeleteBodyLogEntryTask extends AsyncTask<Void, Void, Void> {

		private DuoBodyLogEntry entry;

		private final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		private TorlaVelResponse weightResponse;
		private TorlaVelResponse fatResponse;
		/**
		 * These flags separate a reading that was never sent from a request that returned null.
		 * Without them, a null response would look the same as a reading that does not exist.
		 */
		private boolean weightExists;
		private boolean fatExists;

		public DeleteBodyLogEntryTask(DuoBodyLogEntry entry) {
			this.entry = entry;

		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(mActivity.getResources().getText(R.string.removing_entry));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The fat delete is sent first. The weight delete is still sent even if the fat one
			// failed, so a half-deleted entry can stay in the list.
			if (entry.getBodyFatLogEntry() != null) {
				fatResponse = TorlaVel.deleteBodyLogEntry(mActivity, mCookie, entry.getBodyFatLogEntry().getId());
				fatExists = true;
			}

			if (entry.getBodyWeightLogEntry() != null) {
				weightResponse = TorlaVel.deleteBodyLogEntry(mActivity, mCookie, entry.getBodyWeightLogEntry().getId());
				weightExists = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			if (progressDialog.isShowing()) progressDialog.dismiss();

			// Failure means the reading existed but its response was null, or a response came back
			// with a status other than 200. For example, fat deleted with status 200 and weight
			// returning 500 fails on the second branch; an entry with only weight skips the fat
			// test, because fatExists is false and fatResponse is null.
			if ((fatExists && fatResponse == null) ||
					(fatResponse != null && fatResponse.getResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
				Toast.makeText(mActivity, "something went wrong :(", Toast.LENGTH_SHORT).show();

			} else if ((weightExists && weightResponse == null ) ||
					(weightResponse != null && weightResponse.getResponse().getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
				Toast.makeText(mActivity, "something went wrong :(", Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(mActivity, "Successfully deleted", Toast.LENGTH_SHORT).show();
				// Removes this row's entry itself, as an earlier delete may have moved its position.
				mData.remove(entry);
				notifyDataSetChanged();
			}
		}
	}
	
	
	private class OnItemClickListener implements OnClickListener {

		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View view) {
			Log.v(TAG, "onItemClick for view " + view.getId() + "at position" + mPosition);

			// The entry is read at click time using the position captured at bind, so it reflects
			// mData as it is when the user taps.
			final DuoBodyLogEntry entry = getItem(mPosition);
			
			switch (view.getId()) {
			case R.id.show_context_rail:
				FlurryAgent.onEvent("BodyLogEntryAdapter: Body Log Entry clicked");
				break;
			case R.id.context_rail_affordance:
				FlurryAgent.onEvent("BodyLogEntryAdapter: Body Log Quick Action menu clicked");
				handleMenu(view, entry, mPosition);
			default:
				break;
			}
		}

		private void handleMenu(View view, final DuoBodyLogEntry entry, int position) {

			// The popup is anchored to the tapped view, here the row's menu icon.
			final QuickAction qa = new QuickAction(view);

			ActionItem editThis = new ActionItem();

			editThis.setIcon(mActivity.getResources().getDrawable(R.drawable.i_ate_this));
			editThis.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(mActivity, "Edit clicked", Toast.LENGTH_SHORT).show();
				}
			});

			ActionItem deleteThis = new ActionItem();

			deleteThis.setIcon(mActivity.getResources().getDrawable(R.drawable.trash));
			deleteThis.setTitle("Delete");
			deleteThis.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("BodyLogEntryAdapter: Delete Food Log Entry clicked from Quick Action Menu");

					// The entry object, not its position, goes to the task, which later removes
					// that exact object from mData.
					new DeleteBodyLogEntryTask(entry).execute();
					qa.dismiss();
				}
			});

			qa.addActionItem(deleteThis);

			qa.show();
		}

	}	

}
