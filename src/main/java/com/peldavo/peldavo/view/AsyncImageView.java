/*
 * A RelativeLayout that inflates async_image_view, which has an image, a progress spinner and an
 * outline view, and shows a bitmap fetched from a URL. loadImageFromURL first tries the app's
 * in-memory bitmap cache; on a miss it shows the spinner and starts a BitmapWorkerTask on the
 * thread pool, whose result is stored in the cache, displayed via setBitmap and reported to
 * registered listeners. setBitmap then fits the outline to the aspect-correct image rectangle
 * through updateBorder, deferring until first layout if the view has no size yet. Only one task is
 * tracked in mTask, and each new load cancels the previous one.
 */
package com.peldavo.peldavo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldavo.peldavo.PeldaVoApp;
import com.peldavo.peldavo.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AsyncImageView extends RelativeLayout {
    private String mExampleString;
    private int mExampleColor = Color.RED;
    private float mExampleDimension = 0;
    private Drawable mExampleDrawable;

    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextHeight;

    /**
     * Applied to the outline only when setBorderColor is called; getBorderColor returns it.
     */
    private int mBorderColor = 0xAAAAAA;

    /**
     * Last bitmap shown; updateBorder sizes the outline from it and hides the outline while it is
     * null.
     */
    private Bitmap mBitmap;

    /**
     * From the showBorder attribute, default true; controls the outline's visibility both in init
     * and in updateBorder.
     */
    private boolean showBorder;

    /**
     * Notified in insertion order; adding the same listener twice makes it fire twice, and remove
     * takes out one occurrence.
     */
    private ArrayList<AsyncImageViewListener> listeners = new ArrayList<AsyncImageViewListener>();

    public interface AsyncImageViewListener {
        /**
         * The bitmap may be null when the download or decode produced nothing.
         */
        void onImageLoaded(AsyncImageView asyncImageView, Bitmap bitmap);
    }

    public AsyncImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * attrs is null for the one-argument constructor, in which case every attribute below falls
     * back to its default.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Inflate the layout
        final View content = LayoutInflater.from(getContext()).
                inflate(R.layout.async_image_view, this);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AsyncImageView, defStyle, 0);

        mExampleString = a.getString(
                R.styleable.AsyncImageView_exampleString);
        mExampleColor = a.getColor(
                R.styleable.AsyncImageView_exampleColor,
                mExampleColor);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mExampleDimension = a.getDimension(
                R.styleable.AsyncImageView_exampleDimension,
                mExampleDimension);

        showBorder = a.getBoolean(R.styleable.AsyncImageView_showBorder, true);

        // With borders off, the outline is hidden from the start.
        if (!showBorder) {
            final View outline = content.findViewById(R.id.outline);

            outline.setVisibility(View.INVISIBLE);
        }

        if (a.hasValue(R.styleable.AsyncImageView_exampleDrawable)) {
            mExampleDrawable = a.getDrawable(
                    R.styleable.AsyncImageView_exampleDrawable);
            // Lets invalidation requests from the drawable reach this view.
            mExampleDrawable.setCallback(this);
        }

        // The TypedArray must be recycled once every attribute has been read.
        a.recycle();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void loadImageFromURL(String urlString) {

        // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so the earlier
        // URL's result cannot replace this one or notify listeners.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        // The outline goes back to full size so it does not keep the previous image's rectangle.
        resetBorder();

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.spinner);


        final Bitmap bitmap = PeldaVoApp.getInstance().getPeldavoData().getBitmapFromMemCache(urlString);
        // On a cache hit the image is shown and listeners are notified synchronously, with no task
        // started.
        if (bitmap != null) {
            setBitmap(bitmap);
            triggerImageLoaded(bitmap);
        }
        else {
            imageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // A null URL on a miss leaves the spinner visible, starts no task and notifies no
            // listener.
            if (urlString != null) {
                mTask = new BitmapWorkerTask(this, progressBar);
                // The thread-pool executor lets several views download at once instead of queuing
                // on AsyncTask's default serial executor.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
            }
        }
    }

    /**
     * Task for the most recent cache miss; it is not cleared when it finishes, only replaced or
     * cancelled by the next load.
     */
    private BitmapWorkerTask mTask = null;

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<AsyncImageView> imageViewReference;
        private final WeakReference<ProgressBar> progressBarReference;

        private String mUrlString;

        public BitmapWorkerTask(AsyncImageView imageView, ProgressBar progressBar) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<AsyncImageView>(imageView);
            progressBarReference = new WeakReference<ProgressBar>(progressBar);
        }

        /**
         * cancel(true) interrupts the worker thread, which can surface as the
         * InterruptedIOException caught in doInBackground.
         */
        public void cancel() {
            imageViewReference.clear();
            progressBarReference.clear();
            super.cancel(true);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // Without a URL argument the task yields no bitmap.
            if (params.length < 1) {
                return null;
            }
            mUrlString = params[0];

            Bitmap bitmap = null;

            try {
                // decodeStream yields null when the data cannot be decoded.
                bitmap = BitmapFactory.decodeStream(new URL(mUrlString).openConnection().getInputStream());
            } catch (MalformedURLException e1) {
                Log.e("ContentValues", Log.getStackTraceString(e1));
            } catch (InterruptedIOException e2) {
                // Ignore this. Not a "problem".
            } catch (IOException e) {
                // This catch must follow the InterruptedIOException one, since that is a subclass
                // of IOException.
                Log.e("ContentValues", Log.getStackTraceString(e));
            }



            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            PeldaVoApp.getInstance().getPeldavoData().addBitmapToMemoryCache(mUrlString, bitmap);
            // The view reference may have been cleared by cancel or by garbage collection;
            // listeners are still notified through the enclosing view either way.
            if (imageViewReference != null && imageViewReference.get() != null) {
                final AsyncImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setBitmap(bitmap);
                }
            }
            triggerImageLoaded(bitmap);
        }


    }

    public void setBitmap(Bitmap bitmap){
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.spinner);
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(bitmap);
        mBitmap = bitmap;
        imageView.setVisibility(View.VISIBLE);
        // A size of 0 by 0 means no layout yet; the border update waits for the first global
        // layout and the listener removes itself so it runs once.
        if (getWidth() == 0 && getHeight() == 0) {
            // Not laid out yet; update the border once layout is done.
            final ViewTreeObserver observer = getViewTreeObserver();
            // If the captured observer is no longer alive, no listener is registered and the
            // border is not updated here; the removal inside uses a fresh observer for the same
            // reason.
            if (observer.isAlive())
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // remove listener
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    updateBorder();
                }
            });
        }
        else {
            updateBorder();
        }
    }

    /**
     * Puts the outline back at the origin, filling the parent.
     */
    public void resetBorder() {
        final View outline = findViewById(R.id.outline);

        outline.setX(0);
        outline.setY(0);
        outline.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sizes and centres the outline over the rectangle the bitmap occupies when scaled to fit this
     * view while keeping its aspect ratio.
     */
    public void updateBorder() {
        final View outline = findViewById(R.id.outline);

        if (mBitmap == null) {
            outline.setVisibility(View.INVISIBLE);
            return;
        }
        else {
            outline.setVisibility(showBorder ? View.VISIBLE : View.INVISIBLE);
        }

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        int width = getWidth();
        int height = getHeight();

        final int bitmapWidth = mBitmap.getWidth();
        final int bitmapHeight = mBitmap.getHeight();

        // Assume width, scale height.
        float ratio = (float)bitmapHeight / bitmapWidth;

        // Example: a 200 by 200 view with a 100 by 50 bitmap gives ratio 0.5 and newHeight 100,
        // which fits, so the outline is 200 wide, 100 high and placed at y = 50.
        float newHeight = width * ratio;

        if (newHeight > height) {
            // Width scaled down.
            outline.getLayoutParams().height = height;
            // For example, a 100 x 100 view with ratio 1.5 gives 100 / 1.5 = 66.67 wide, rounded
            // up to 67 and placed at x = 16.67 to centre it.
            float newWidth = height / ratio;
            // Rounding up keeps the outline from falling a fraction of a pixel short of the image.
            outline.getLayoutParams().width = (int)Math.ceil(newWidth);
            outline.setX((width - newWidth) / 2.0f);
            outline.setY(0);
        }
        else {
            // Height scaled down.
            outline.getLayoutParams().width = width;
            outline.getLayoutParams().height = (int)Math.ceil(newHeight);
            outline.setX(0);
            outline.setY((height - newHeight) / 2.0f);
        }

        // Layout params were changed in place, so a new layout pass has to be requested for them
        // to take effect.
        outline.requestLayout();
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;

        final View outline = findViewById(R.id.outline);

        // A one-pixel stroke with no fill colour set, replacing the outline's whole background.
        GradientDrawable border = new GradientDrawable();
        border.setStroke(1, mBorderColor);

        outline.setBackgroundDrawable(border);
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void addAsyncImageViewListener(AsyncImageViewListener asyncImageViewListener) {
        listeners.add(asyncImageViewListener);
    }

    public void removeAsyncImageViewListener(AsyncImageViewListener asyncImageViewListener) {
        listeners.remove(asyncImageViewListener);
    }

    /**
     * Runs on the caller's thread: synchronously from loadImageFromURL on a cache hit, or from
     * onPostExecute after a download.
     */
    private void triggerImageLoaded(Bitmap bitmap) {
        for (AsyncImageViewListener listener : listeners) {
            listener.onImageLoaded(this, bitmap);
        }
    }

}
