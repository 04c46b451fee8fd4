/*
 * Stands in for com.ebay.redlasersdk.RealtimeScanner of the RedLaser scanner SDK, which no
 * registry serves: decodes the barcode in a camera preview frame with ZXing's core.
 */
package com.ebay.redlasersdk;

import android.graphics.Rect;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Reads EAN-13, EAN-8, UPC-A and UPC-E barcodes from YUV (NV21) preview frames.
 */
public class RealtimeScanner {
	private final MultiFormatReader mReader = new MultiFormatReader();

	/**
	 * @param packageName the package name of the app (this stand-in does not need it)
	 */
	public RealtimeScanner(String packageName) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		mReader.setHints(hints);
	}

	/**
	 * @param handler the scan screen's handler; this stand-in reports through
	 *            ProcessFrame's return value only, so it keeps none
	 */
	public void setHandler(Handler handler) {
	}

	/**
	 * Looks for a barcode in the part of the frame within the rectangle, its bars
	 * standing either across or along the frame's rows.
	 * 
	 * @param data the frame, its luminance plane first (NV21)
	 * @param width the width of the frame
	 * @param height the height of the frame
	 * @param activeRect the part of the frame to look in
	 * @return the barcode, or null when there is none
	 */
	public BarcodeResult ProcessFrame(byte[] data, int width, int height, Rect activeRect) {
		Rect rect = new Rect(activeRect);
		if (!rect.intersect(0, 0, width, height)) {
			return null;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				rect.left, rect.top, rect.width(), rect.height(), false);
		Result result = decode(source);
		if (result == null) {
			result = decode(rotate(source));
		}
		if (result == null) {
			return null;
		}
		return new BarcodeResult(result.getBarcodeFormat().toString(), result.getText());
	}

	private Result decode(LuminanceSource source) {
		try {
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			mReader.reset();
		}
	}

	/** The source turned a quarter, so that columns become rows. */
	private static LuminanceSource rotate(LuminanceSource source) {
		int width = source.getWidth();
		int height = source.getHeight();
		byte[] pixels = source.getMatrix();
		byte[] turned = new byte[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				turned[x * height + (height - 1 - y)] = pixels[y * width + x];
			}
		}
		return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
	}
}
