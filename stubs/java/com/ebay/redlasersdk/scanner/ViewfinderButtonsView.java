/*
 * Stands in for com.ebay.redlasersdk.scanner.ViewfinderButtonsView of the RedLaser scanner
 * SDK, which no registry serves: the up to three optional buttons over the camera preview.
 */
package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws the optional buttons along the long edge of the landscape screen, turned like
 * the viewfinder's text, so that they stand at the bottom of the upright phone: button 1
 * on the left, then 2 and 3. The scan screen takes the touches.
 */
public class ViewfinderButtonsView extends View {
	private static final int COLOR_BUTTON = 0xA0000000;
	private static final int COLOR_TEXT = 0xFFFFFFFF;
	private static final float BAR_HEIGHT_DP = 60f;
	private static final float MARGIN_DP = 5f;
	private static final float TEXT_SIZE_DP = 18f;

	private final String[] mButtonText = new String[3];
	private final Paint mButtonPaint;
	private final Paint mTextPaint;

	public ViewfinderButtonsView(Context context) {
		super(context);
		mButtonPaint = new Paint();
		mButtonPaint.setColor(COLOR_BUTTON);
		mTextPaint = new Paint();
		mTextPaint.setColor(COLOR_TEXT);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setBackgroundColor(0);
	}

	/**
	 * Sets the button labels; a null label leaves out that button and those after it.
	 */
	public void setButtonText(String button1text, String button2text, String button3text) {
		mButtonText[0] = button1text;
		mButtonText[1] = button2text;
		mButtonText[2] = button3text;
		invalidate();
	}

	/**
	 * @return how many buttons are shown (0 to 3)
	 */
	public int buttonCount() {
		int count = 0;
		while (count < mButtonText.length && mButtonText[count] != null) {
			count++;
		}
		return count;
	}

	/**
	 * The bounds of button 1 in the upright phone's view, where x runs along the
	 * screen's height (from its bottom) and y along the screen's width. The other
	 * buttons follow it, a third of the screen's height apart.
	 * 
	 * @param width the screen width in pixels
	 * @param height the screen height in pixels
	 * @param density the screen density (1 at 160 dpi)
	 * @return the bounds of button 1
	 */
	public static Rect getButton1Bounds(int width, int height, float density) {
		int margin = (int) (MARGIN_DP * density);
		return new Rect(margin, width - (int) (BAR_HEIGHT_DP * density),
				height / 3 - margin, width - margin);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = buttonCount();
		if (count == 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		float density = getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(TEXT_SIZE_DP * density);
		canvas.save();
		// turn to the upright phone's view: (x, y) is drawn at (y, height - x)
		canvas.rotate(270f);
		canvas.translate(-height, 0);
		Rect bounds = getButton1Bounds(width, height, density);
		for (int i = 0; i < count; i++) {
			canvas.drawRect(bounds, mButtonPaint);
			canvas.drawText(mButtonText[i], bounds.exactCenterX(),
					bounds.exactCenterY() + mTextPaint.getTextSize() / 3, mTextPaint);
			bounds.offset(height / 3, 0);
		}
		canvas.restore();
	}
}
