/*
 * Stacks four full-size children in the order they are added: camera preview at the bottom, then
 * the viewfinder overlay, the button strip and the logo on top; the activity reaches each child
 * through these package-private fields.
 */
package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BarcodeScanLayout extends FrameLayout {

    SurfaceView mPreviewSurface;
    ViewfinderView mViewfinderView;
    ViewfinderButtonsView mViewfinderButtonsView;
    ImageView mLogoView;

    public BarcodeScanLayout(Context context) {
        super(context);

        // One FILL_PARENT params object is shared by all children, so each one covers the whole
        // frame.
        LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.CENTER);

        mPreviewSurface = new SurfaceView(context);
        addView(mPreviewSurface, lp);

        mViewfinderView = new ViewfinderView(context);
        addView(mViewfinderView, lp);

        mViewfinderButtonsView = new ViewfinderButtonsView(context);
        addView(mViewfinderButtonsView, lp);

        mLogoView = new ImageView(context);
        addView(mLogoView, lp);
    }

}
