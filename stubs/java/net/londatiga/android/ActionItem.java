// Stands in for the QuickAction library's net.londatiga.android.ActionItem, which no Maven
// registry serves.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One entry of a QuickAction pop-up: an icon, a title and what a tap does.
 */
public class ActionItem {

	private Drawable mIcon;
	private String mTitle;
	private OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	public OnClickListener getListener() {
		return mListener;
	}
}
