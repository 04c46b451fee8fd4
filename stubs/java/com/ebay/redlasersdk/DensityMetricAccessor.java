/*
 * Stands in for com.ebay.redlasersdk.DensityMetricAccessor of the RedLaser scanner SDK,
 * which no registry serves: the screen density a viewfinder is drawn at.
 */
package com.ebay.redlasersdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Gives the density (dots per inch) to draw at.
 */
public class DensityMetricAccessor {
	private static final DensityMetricAccessor sInstance = new DensityMetricAccessor();

	public static DensityMetricAccessor getInstance() {
		return sInstance;
	}

	/**
	 * @param canvas the canvas being drawn
	 * @return the canvas's density, or the screen's when the canvas has none
	 */
	public int getDensityDpi(Canvas canvas) {
		int density = canvas.getDensity();
		if (density == Bitmap.DENSITY_NONE) {
			density = Resources.getSystem().getDisplayMetrics().densityDpi;
		}
		return density;
	}
}
