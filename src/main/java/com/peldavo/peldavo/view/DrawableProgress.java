/*
 * Shows an image as a progress indicator. The whole image is drawn faint, then the share given by
 * progress over max is redrawn opaque, rising from the bottom of the padded area. The image comes
 * from the progressImage attribute, from setDrawable or from setBitmap. setMax and setProgress
 * store a value and schedule a redraw, so onDraw reads the latest pair. setBitmap shrinks images
 * larger than the upload dimensions with scaleBitmap before wrapping them.
 */
package com.peldavo.peldavo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.peldavo.peldavo.R;
import com.peldavo.util.Progress;

public class DrawableProgress extends View implements Progress {

    /**
     * Null until an image is supplied; onDraw skips all drawing while it is null.
     */
    private Drawable drawable;
    private int max = 100;
    private int progress = 0;

    public DrawableProgress(final Context context) {
        super(context);
        init(null, 0);
    }

    public DrawableProgress(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DrawableProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the progressImage attribute; attrs is null for the single-argument constructor, so
     * only theme defaults can supply the image then.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DrawableProgress, defStyle, 0);
        // Without progressImage, drawable stays null and onDraw draws nothing.
        if (a.hasValue(R.styleable.DrawableProgress_progressImage)) {
            drawable = a.getDrawable(R.styleable.DrawableProgress_progressImage);
            // Registering the view as callback lets the drawable ask this view to redraw when the
            // drawable changes.
            drawable.setCallback(this);
        }
        // TypedArray instances are pooled and must be recycled once read.
        a.recycle();
    }

    @Override
    public int getMax() {
        return max;
    }

    @Override
    public void setMax(final int max) {
        this.max = max;
        // postInvalidate rather than invalidate lets max and progress be updated from a background
        // thread.
        this.postInvalidate();
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(final int progress) {
        this.progress = progress;
        this.postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        if (drawable != null) {
            drawable.setBounds(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
            // First pass draws the whole image at alpha 100 of 255, as a faint backdrop for the
            // unfinished part.
            drawable.setAlpha(100);
            drawable.draw(canvas);

            Log.d("LT", String.format("%d/%d", progress, max));
            canvas.save();
            // The fraction divides by max - 1, so progress max - 1 already fills the height. For
            // example, with max 100 and unpadded height 200, progress 99 gives 1.0 and remaining
            // 0, and progress 50 gives 50/99 and remaining 99.
            final float effMax = max - 1.0f;
            final float fraction = progress / effMax;
            // Reveal the fully opaque drawable from the bottom of its padded box up according to
            // progress.
            final int remaining = paddingTop + contentHeight - (int)(contentHeight * fraction);
            // The clip keeps only the rows from remaining down to the view bottom, across the full
            // width, so the opaque second pass covers just the progressed part.
            canvas.clipRect(0, remaining, getWidth(), getHeight());
            drawable.setBounds(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
            drawable.setAlpha(255);
            drawable.draw(canvas);
            // Restoring drops the clip so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(final Drawable drawable) {
        this.drawable = drawable;
        // Unlike the setters above, invalidate must be called on the UI thread.
        invalidate();
    }

    /**
     * Stretches srcBitmap to exactly width by height without keeping its aspect ratio: an 800x400
     * source drawn into 200x200 is scaled by 0.25 horizontally and 0.5 vertically.
     */
    public static Bitmap scaleBitmap(final Bitmap srcBitmap, final int width, final int height) {
        final Bitmap scratch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(scratch);
        final Matrix scaler = new Matrix();
        scaler.setScale((float) width / srcBitmap.getWidth(), (float) height / srcBitmap.getHeight());
        canvas.drawBitmap(srcBitmap, scaler, new Paint());
        return scratch;
    }

    public void setBitmap(final Bitmap bitmap) {
        final int uploadWidth = getContext().getResources().getDimensionPixelSize(R.dimen.upload_image_width);
        final int uploadHeight = getContext().getResources().getDimensionPixelSize(R.dimen.upload_image_height);

        final Bitmap scaledBitmap;
        // Only images that exceed the upload size in either dimension are shrunk; a 300x300 bitmap
        // against 400x400 upload dimensions is used as is.
        if (uploadWidth < bitmap.getWidth() || uploadHeight < bitmap.getHeight()) {
            scaledBitmap = scaleBitmap(bitmap, uploadWidth, uploadHeight);
        } else {
            scaledBitmap = bitmap;
        }

        setDrawable(new BitmapDrawable(scaledBitmap));
    }

}
