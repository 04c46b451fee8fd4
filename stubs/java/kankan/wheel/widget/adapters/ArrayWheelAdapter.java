// Stands in for the Android-wheel library's kankan.wheel.widget.adapters.ArrayWheelAdapter, which
// no Maven registry serves.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView with one item view per array element: the item layout, its text view
 * showing the element's text.
 */
public class ArrayWheelAdapter<T> {

	private final Context mContext;
	private final T[] mItems;
	private int mItemResource;
	private int mItemTextResource;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	/**
	 * @param itemResource the layout inflated for each item
	 */
	public void setItemResource(int itemResource) {
		mItemResource = itemResource;
	}

	/**
	 * @param itemTextResource the id of the TextView within the item layout
	 */
	public void setItemTextResource(int itemTextResource) {
		mItemTextResource = itemTextResource;
	}

	public int getItemsCount() {
		return mItems.length;
	}

	/**
	 * Returns the view for item index, reusing convertView when given. An index outside the items
	 * gives an item with empty text (the wheel's blank rows above the first and below the last).
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
		}
		TextView text = (TextView) view.findViewById(mItemTextResource);
		// In this stub, an index outside the items gets a view with empty text. The library's
		// adapter returns null there, and the wheel builds an empty item itself.
		text.setText(index >= 0 && index < mItems.length ? String.valueOf(mItems[index]) : "");
		return view;
	}
}
