/*
 * Draws a camera scanning overlay. The area outside a scan rectangle is darkened, its corners get
 * white brackets, a red line crosses its middle and a label near its top-left corner shows the
 * autofocus mode. flash() starts a white flash that fades over later redraws. Paints are created
 * on the first onDraw, and the scan rectangle becomes the whole view if none was set by then.
 * getFocusRect converts the scan rectangle into the camera's focus-area coordinates.
 */
package com.peldavo.peldavo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Date;

public class ScanOverlayView extends View {
    /**
     * Held in view pixel coordinates; null until set or until the first draw fills it with the
     * whole view.
     */
    private Rect scanRect = null;
    private boolean initialized = false;
    private Paint maskPaint;
    private Paint borderPaint;
    private Paint laserPaint;
    /**
     * Created here as well so setFocusMode can colour it before the first draw; the one-time setup
     * in onDraw replaces it and reapplies the colour from focusMode.
     */
    private Paint textPaint = new Paint();
    /**
     * Flash opacity from 0 to 1; the flash is drawn only while this is above 0.
     */
    private float flashValue = 0.0f;
    /**
     * Time of the last flash() call, in milliseconds since the epoch.
     */
    private long time;
    private String focusMode = null;
    /**
     * Label inset from the scan rectangle in pixels, computed from 10 dp on the first draw.
     */
    private float textOffset = 0.0f;

    public ScanOverlayView(final Context context) {
        super(context);
    }

    public ScanOverlayView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final DisplayMetrics dm = getResources().getDisplayMetrics();

        // Runs once; dp sizes are converted with the display metrics, so a 5 dp border is 10
        // pixels at density 2.
        if (!initialized) {
            maskPaint = new Paint();
            maskPaint.setARGB(0x80, 0x00, 0x00, 0x00);
            borderPaint = new Paint();
            borderPaint.setARGB(0xC8, 0xFF, 0xFF, 0xFF);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm));
            laserPaint = new Paint();
            laserPaint.setARGB(0xC8, 0xFF, 0x00, 0x00);
            laserPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.75f, dm));
            textPaint = new Paint();

            if (focusMode == null) {
                textPaint.setARGB(0x80, 0xFF, 0x00, 0x00);
            } else {
                textPaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, dm));
            textOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
            initialized = true;
        }

        if (scanRect == null) {
            // The whole view, in the view's own coordinates as the drawing below uses them.
            scanRect = new Rect(0, 0, getWidth(), getHeight());
        }

        // Four rectangles darken everything outside scanRect: a full-width band above it, strips
        // to its left and right, and a full-width band below it.
        canvas.drawRect(0, 0, getWidth(), scanRect.top, maskPaint);
        canvas.drawRect(0, scanRect.top, scanRect.left, scanRect.bottom, maskPaint);
        canvas.drawRect(scanRect.right, scanRect.top, getWidth(), scanRect.bottom, maskPaint);
        canvas.drawRect(0, scanRect.bottom, getWidth(), getHeight(), maskPaint);

        final float highlightBorderLen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, dm);
        // Each corner bracket is an L-shaped polyline with 40 dp arms meeting at the corner point.
        final Path tl = buildPath(new float[]{
                                      scanRect.left, scanRect.top + highlightBorderLen,
                                      scanRect.left, scanRect.top,
                                      scanRect.left + highlightBorderLen, scanRect.top
                                  });
        canvas.drawPath(tl, borderPaint);
        final Path tr = buildPath(new float[]{
                                      scanRect.right - highlightBorderLen, scanRect.top,
                                      scanRect.right, scanRect.top,
                                      scanRect.right, scanRect.top + highlightBorderLen
                                  });
        canvas.drawPath(tr, borderPaint);
        final Path br = buildPath(new float[]{
                                      scanRect.right, scanRect.bottom - highlightBorderLen,
                                      scanRect.right, scanRect.bottom,
                                      scanRect.right - highlightBorderLen, scanRect.bottom
                                  });
        canvas.drawPath(br, borderPaint);
        final Path bl = buildPath(new float[]{
                                      scanRect.left + highlightBorderLen, scanRect.bottom,
                                      scanRect.left, scanRect.bottom,
                                      scanRect.left, scanRect.bottom - highlightBorderLen
                                  });
        canvas.drawPath(bl, borderPaint);
        // Laser line across the vertical centre of the scan rectangle.
        canvas.drawLine(scanRect.left, scanRect.centerY(), scanRect.right, scanRect.centerY(), laserPaint);

        if (flashValue > 0.0f) {
            // flash() sets 0.5, which gives alpha 127 on the first frame.
            final int flashLevel = (int)(flashValue * 255.0f);
            canvas.drawColor(Color.argb(flashLevel, 255, 255, 255));

            // Each frame subtracts the time since flash() in half-second units, so 100 ms after
            // the flash the frame removes 0.2. invalidate keeps frames coming until the value
            // reaches zero or below.
            final float tdelta = (new Date().getTime() - time) / 500.0f;
            flashValue -= tdelta;
            invalidate();
        }

        // The label baseline sits textOffset right of and 2.5 textOffset below the top-left
        // corner. A null mode shows AF struck through, and an unknown mode shows AF?.
        if (focusMode == null) {
            canvas.drawText("A\u0336F\u0336", scanRect.left + textOffset, scanRect.top + textOffset * 2.5f, textPaint);
        } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            canvas.drawText("AF", scanRect.left + textOffset, scanRect.top + textOffset * 2.5f, textPaint);
        } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            canvas.drawText("cAF", scanRect.left + textOffset, scanRect.top + textOffset * 2.5f, textPaint);
        } else {
            canvas.drawText("AF?", scanRect.left + textOffset, scanRect.top + textOffset * 2.5f, textPaint);
        }
    }

    public void flash() {
        flashValue = 0.5f;
        time = new Date().getTime();
        postInvalidate();
    }

    /**
     * Joins consecutive x,y pairs with straight lines, starting at the first pair; points needs an
     * even length of at least two.
     */
    Path buildPath(final float[] points) {
        final Path scratch = new Path();
        scratch.moveTo(points[0], points[1]);

        for (int i = 2; i < points.length; i += 2) {
            scratch.lineTo(points[i], points[i + 1]);
        }

        return scratch;
    }

    public Rect getScanRect() {
        return scanRect;
    }

    /**
     * No redraw is requested here, so a new rectangle appears on the next invalidation.
     */
    public void setScanRect(final Rect scanRect) {
        this.scanRect = scanRect;
    }

    /**
     * Needs a non-null scanRect and a non-zero view size. In a 1000x800 view, a left edge of 250
     * maps to 250/1000*2000-1000 = -500, and a top of 400 maps to 0.
     */
    public Rect getFocusRect() {
        // Map view coordinates to the camera's -1000..1000 focus area space.
        final int left = (int)(((float) scanRect.left) / getWidth() * 2000 - 1000);
        final int top = (int)(((float) scanRect.top) / getHeight() * 2000 - 1000);
        final int right = (int)(((float) scanRect.right) / getWidth() * 2000 - 1000);
        final int bottom = (int)(((float) scanRect.bottom) / getHeight() * 2000 - 1000);
        return new Rect(left, top, right, bottom);
    }

    public String getFocusMode() {
        return focusMode;
    }

    /**
     * Recolours the label at once: red when focusMode is null, white otherwise, both at half
     * alpha.
     */
    public void setFocusMode(final String focusMode) {
        this.focusMode = focusMode;

        if (this.focusMode == null) {
            textPaint.setARGB(0x80, 0xFF, 0x00, 0x00);
        } else {
            textPaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
        }
    }
}
