package com.torlavel.android.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.torlavel.android.R;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.scanner.BarcodeScanActivity;

/**
 * Barcode scanner screen.
 */
public class RedLaserActivity extends BarcodeScanActivity {
    private static final String TAG = "RedLaserActivity";


    @Override
    public void onCreate(Bundle icicle) {
        String appCode = "REDLASER_APP_CODE";
        // The scanner base class takes the app code together with the saved state.
        super.onCreate(icicle, appCode);

        // Turn off the buttons at the bottom of the scan view
        this.setButtons(null, null, null);

        // Make the camera view full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /* Beep sound resource */
    @Override
    protected int getBeepResource() {
        return R.raw.beep;
    }

    /* Overlay logo resource */
    @Override
    protected int getLogoResource() {
        return R.drawable.overlay_logo;
    }

    /**
     * The bottom buttons are removed in onCreate. These handlers are empty and final, so
     * subclasses cannot attach behaviour to them.
     */
    @Override
    protected final void onButton1Click() {
    }

    @Override
    protected final void onButton2Click() {
    }

    @Override
    protected final void onButton3Click() {
    }

    @Override
    protected void onBarcodeScanned(BarcodeResult barcode) {
    	// Every scan is returned as soon as it is read, with no filtering by barcode type.
    	this.returnResult(barcode);
    }
}
