// Stands in for CommonsWare's cwac-endless library (com.commonsware.cwac.endless.EndlessAdapter),
// which no Maven registry serves: a list adapter that fetches more rows when its end is shown.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps an adapter and adds one pending row after its rows while more may come. When the pending
 * row is shown, cacheInBackground runs in an AsyncTask's background thread (which has no Looper);
 * appendCachedData then runs on the UI thread, whatever cacheInBackground returned. Once
 * cacheInBackground returns false the pending row is dropped and nothing more is fetched.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	private View mPendingView;
	private boolean mKeepOnAppending = true;
	private boolean mLoading = false;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		// Changes announced by the wrapped adapter reach the list through this one.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	/**
	 * Runs on the worker thread. Fetches the next rows and keeps them for appendCachedData.
	 * @return true if rows were fetched and more may follow
	 */
	protected abstract boolean cacheInBackground();

	/**
	 * Runs on the UI thread after each cacheInBackground: adds the fetched rows to the wrapped
	 * adapter.
	 */
	protected abstract void appendCachedData();

	private boolean isPending(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
		}
		if (!mLoading) {
			startLoading();
		}
		return mPendingView;
	}

	/**
	 * Runs cacheInBackground in the background, then appendCachedData on the UI thread.
	 */
	private void startLoading() {
		mLoading = true;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return cacheInBackground();
			}

			@Override
			protected void onPostExecute(Boolean more) {
				appendCachedData();
				mKeepOnAppending = more;
				mLoading = false;
				notifyDataSetChanged();
			}
		}.execute();
	}
}
