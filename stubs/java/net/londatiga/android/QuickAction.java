// Stands in for the QuickAction library's net.londatiga.android.QuickAction, which no Maven
// registry serves: a pop-up of action items anchored to a view.
package net.londatiga.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A pop-up window under (or, without room, above) its anchor view, built from the quickaction
 * layout: one action_item row per added item in the tracks group, showing the item's icon and
 * title; a tap runs the item's listener. The arrow pointing at the anchor (arrow_up when below it,
 * arrow_down when above) is shown, the other hidden. A tap outside closes it.
 */
public class QuickAction {

	private final View mAnchor;
	private final LayoutInflater mInflater;
	private final View mRoot;
	private final ViewGroup mTracks;
	private final PopupWindow mWindow;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mInflater = LayoutInflater.from(anchor.getContext());
		mRoot = mInflater.inflate(R.layout.quickaction, null);
		mTracks = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * Adds a row for action, after the rows added before. Set its listener first.
	 */
	public void addActionItem(ActionItem action) {
		View item = mInflater.inflate(R.layout.action_item, mTracks, false);
		((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
		item.setOnClickListener(action.getListener());
		mTracks.addView(item);
	}

	public void show() {
		mWindow.showAsDropDown(mAnchor);
		boolean above = mWindow.isAboveAnchor();
		mRoot.findViewById(R.id.arrow_up).setVisibility(above ? View.GONE : View.VISIBLE);
		mRoot.findViewById(R.id.arrow_down).setVisibility(above ? View.VISIBLE : View.GONE);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
