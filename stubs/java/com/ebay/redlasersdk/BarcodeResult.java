/*
 * Stands in for com.ebay.redlasersdk.BarcodeResult of the RedLaser scanner SDK, which no
 * registry serves: a barcode read from a camera frame, with the members the scanner
 * screens use.
 */
package com.ebay.redlasersdk;

/**
 * A barcode read from a camera frame.
 */
public class BarcodeResult {
	/** The digits of the barcode. */
	public final String EAN;
	private final String mBarcodeType;

	/**
	 * @param barcodeType the symbology, e.g. EAN_13
	 * @param ean the digits of the barcode
	 */
	public BarcodeResult(String barcodeType, String ean) {
		mBarcodeType = barcodeType;
		EAN = ean;
	}

	/**
	 * @return the symbology, e.g. EAN_13
	 */
	public String getBarcodeType() {
		return mBarcodeType;
	}

	@Override
	public String toString() {
		return mBarcodeType + ": " + EAN;
	}
}
