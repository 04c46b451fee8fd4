// Stands in for the Android-wheel library's kankan.wheel.widget.OnWheelChangedListener, which no
// Maven registry serves.
package kankan.wheel.widget;

/**
 * Hears every change of a wheel's current item.
 */
public interface OnWheelChangedListener {

	/**
	 * @param wheel the wheel whose current item changed
	 * @param oldValue the index it had
	 * @param newValue the index it has now
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
