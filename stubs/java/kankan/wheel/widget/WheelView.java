// Stands in for the Android-wheel library's kankan.wheel.widget.WheelView, which no Maven registry
// serves: a wheel picker turned by dragging a finger up or down.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kankan.wheel.R;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Shows a window of the adapter's items, the current item in the middle row under the wheel_val
 * highlight, on the wheel_bg background. Rows above the first item and below the last are blank.
 * Each item height of vertical drag moves the current item by one: dragging down goes towards the
 * first item, dragging up towards the last.
 */
public class WheelView extends LinearLayout {

	private ArrayWheelAdapter<?> mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem = 0;
	private final ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final Drawable mCenterDrawable;
	/** The y of the last drag step. */
	private float mLastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.wheel_bg);
		mCenterDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		removeAllViews();
		buildItems();
	}

	/**
	 * @param count the number of rows shown, the current item in the middle one
	 */
	public void setVisibleItems(int count) {
		mVisibleItems = count;
		buildItems();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners. An index outside the items,
	 * or the current one, changes nothing.
	 */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		buildItems();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/**
	 * As setCurrentItem(index); the change is not animated.
	 */
	public void setCurrentItem(int index, boolean animated) {
		// The animated flag is ignored in this stub; the Android-wheel library scrolls to the item
		// with an animation when it is true.
		setCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	/**
	 * Fills the visible rows with the items around the current one, reusing the row views.
	 */
	private void buildItems() {
		if (mAdapter == null) {
			return;
		}
		int first = mCurrentItem - mVisibleItems / 2;
		for (int i = 0; i < mVisibleItems; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View item = mAdapter.getItem(first + i, old, this);
			if (item != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(item, i);
			}
		}
		while (getChildCount() > mVisibleItems) {
			removeViewAt(mVisibleItems);
		}
	}

	/**
	 * The drag distance of one item: the height of a row, or 40dp before the rows are laid out.
	 */
	private int getItemHeight() {
		int height = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		return height > 0 ? height : (int) (40 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View center = getChildAt(mVisibleItems / 2);
		if (center != null) {
			mCenterDrawable.setBounds(0, center.getTop(), getWidth(), center.getBottom());
			mCenterDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = getItemHeight();
			int steps = (int) ((event.getY() - mLastY) / itemHeight);
			if (steps != 0 && mAdapter != null) {
				mLastY += steps * itemHeight;
				int last = mAdapter.getItemsCount() - 1;
				setCurrentItem(Math.max(0, Math.min(last, mCurrentItem - steps)));
			}
			break;
		default:
			break;
		}
		return true;
	}
}
