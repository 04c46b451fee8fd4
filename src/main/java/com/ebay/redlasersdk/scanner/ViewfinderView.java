/*
 * Draws an overlay on the camera preview: it darkens everything outside the camera manager's
 * framing rectangle, writes a prompt turned on its side, and outlines a box that turns green once
 * setInRange reports a barcode in range. When a result bitmap is set, that bitmap is drawn in the
 * frame instead of the box, under a darker mask. The setters only store state and ask for a
 * redraw; all drawing happens in onDraw.
 */
package com.ebay.redlasersdk.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ebay.redlasersdk.DensityMetricAccessor;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, and a text prompt.
 * 
 */
public final class ViewfinderView extends View {

  /**
   * The top byte is the alpha, so it sets how dark each mask is; the result mask is darker than
   * the live one.
   */
  private static final int COLOR_MASK = 0x60000000;
  private static final int COLOR_RESULT = 0xB0000000;
  private static final int COLOR_GREEN = 0xFF00FF00;
  private static final int COLOR_WHITE = 0xFFFFFFFF;
  private static final int OPAQUE = 0xFF;

  private final Paint paint;
  private final Paint textPaint;
  private Bitmap resultBitmap; // the returned barcode image
  private boolean inRange = false; // whether the barcode is in the viewfinder

  public ViewfinderView(Context context) {
    super(context);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    textPaint = new Paint();
    textPaint.setColor(COLOR_WHITE);
    textPaint.setAntiAlias(true);
    setBackgroundColor(Color.TRANSPARENT);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Nothing is drawn until the camera manager has a framing rectangle.
    Rect frame = CameraManager.get().getFramingRect();
    if (frame == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // Density is dots per inch divided by 160, so a 240 dpi screen gives 1.5 and a prompt size of
    // 30 pixels.
    float density = DensityMetricAccessor.getInstance().getDensityDpi (canvas) / 160f;

    // Draw the exterior (i.e. outside the framing rect) darkened
    paint.setColor(resultBitmap != null ? COLOR_RESULT : COLOR_MASK);
    paint.setStyle(Paint.Style.FILL);
    // The four bands cover the rest of the canvas; for a frame of 100,200 to 380,600 they leave
    // columns 100 to 380 and rows 200 to 600 clear, the extra pixel keeping the right and bottom
    // edges inside the clear area.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    // Rotate the canvas (draw text from the side)
    canvas.rotate(270f);

    // Draw the text prompt on the canvas
    textPaint.setTextSize(20 * density);
    // In the rotated frame x runs along the original height, so minus half the height centres the
    // prompt along the long side, and 100 times density sets its distance from the edge.
    String tip;
    if (inRange)
      tip = "Hold still for scan";
    else
      tip = "Align barcode inside box";
    // note that the x,y is now referenced from pre-rotated canvas
    canvas.drawText(tip, -0.5f * height, 100.0f*density, textPaint);

    // Rotate back to portrait
    canvas.rotate(90f);

    if (resultBitmap != null) {
      // The mask colour left a partial alpha in the paint, so the alpha is made opaque before the
      // bitmap is drawn.
      paint.setAlpha(OPAQUE);
      canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
    } else {
      // Draw the scan box outline
      if (inRange) {
        paint.setColor(COLOR_GREEN);
      } else {
        paint.setColor(COLOR_WHITE);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4.0f);
      // setAlpha has to come after setColor, because setColor replaces the alpha as well.
      paint.setAlpha(200);
      // The box is 80 percent of the frame height, centred on it, at full frame width: a frame 400
      // high centred at 400 gives rows 240 to 560.
      float newHeight = 0.8f * frame.height();
      int newTop = (int) (frame.exactCenterY() - 0.5f * newHeight);
      int newBottom = (int) (newTop + newHeight);
      Rect smallFrame = new Rect(
      			frame.left,
      			newTop,
      			frame.right,
      			newBottom);
      canvas.drawRect(smallFrame, paint);
    }

  }

  public void drawViewfinder() {
    resultBitmap = null;
    invalidate();
  }

  /**
   * Draw a bitmap instead of the live scanning display.
   *
   * @param barcode An image of the decoded barcode.
   */
  public void drawResultBitmap(Bitmap barcode) {
    resultBitmap = barcode;
    invalidate();
  }

  /**
   * postInvalidate lets this be called from any thread, unlike drawViewfinder and
   * drawResultBitmap.
   */
  public void setInRange(boolean inRange) {
    this.inRange = inRange;
    postInvalidate();
  }

}
