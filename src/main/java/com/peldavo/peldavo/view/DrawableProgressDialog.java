/*
 * Builds and shows a cancelable alert dialog whose content is a DrawableProgress holding the given
 * bitmap. The bitmap is shrunk first if it exceeds the upload image size. The returned dialog is
 * already showing, and cancelling it calls the passed listener. Unlike the version in
 * DrawableProgress, scaleBitmap here keeps the image's aspect ratio.
 */
package com.peldavo.peldavo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;

import com.peldavo.peldavo.R;

public class DrawableProgressDialog {

    public static Dialog newInstance(final Activity activity, final Bitmap bitmap,
                                     final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The layout must contain a DrawableProgress with id progress, because the cast below
        // expects that type.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_drawable_progress, null);
        builder.setView(view);
        view.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                                 LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                                 LinearLayoutCompat.LayoutParams.WRAP_CONTENT));

        builder.setCancelable(true)
                .setOnCancelListener(cancelListener);
        // Scale the bitmap.
        final Bitmap scaledBitmap;
        final int uploadWidth = activity.getResources().getDimensionPixelSize(R.dimen.upload_image_width);
        final int uploadHeight = activity.getResources().getDimensionPixelSize(R.dimen.upload_image_height);
        // Smaller images keep their size; only one that is too wide or too tall is fitted into the
        // upload bounds.
        if (uploadWidth < bitmap.getWidth() || uploadHeight < bitmap.getHeight()) {
            scaledBitmap = scaleBitmap(bitmap, uploadWidth, uploadHeight);
        } else {
            scaledBitmap = bitmap;
        }

        final DrawableProgress progress = (DrawableProgress) view.findViewById(R.id.progress);
        final BitmapDrawable drawable = new BitmapDrawable(scaledBitmap);
        progress.setDrawable(drawable);

        final Dialog dialog = builder.create();
        dialog.show();
        // The window is sized to the scaled bitmap plus 10 pixels in each direction, and this is
        // set after show().
        dialog.getWindow().setLayout(scaledBitmap.getWidth() + 10, scaledBitmap.getHeight() + 10);
        return dialog;
    }

    /**
     * Fits srcBitmap inside width by height, keeping its aspect ratio. Comparing height-to-width
     * ratios picks the limiting side. With bounds 400x300 (ratio 0.75), an 800x400 image (ratio
     * 0.5) is width-limited and becomes 400x200. A 400x800 image (ratio 2) is height-limited and
     * becomes 150x300.
     */
    public static Bitmap scaleBitmap(final Bitmap srcBitmap, final int width, final int height) {
        final float maxRatio = ((float) height) / width;
        final float imageRatio = ((float) srcBitmap.getHeight()) / srcBitmap.getWidth();
        final int destWidth;
        final int destHeight;

        if (maxRatio > imageRatio) {
            destWidth = width;
            destHeight = (int)(width * imageRatio);
        } else {
            destHeight = height;
            destWidth = (int)(height / imageRatio);
        }

        Log.d("LT", String.format("%dx%d -> %dx%d -> %dx%d", srcBitmap.getWidth(), srcBitmap.getHeight(),
                                                    width, height, destWidth, destHeight));
        final Bitmap scratch = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(scratch);
        final Matrix scaler = new Matrix();
        scaler.setScale((float) destWidth / srcBitmap.getWidth(), (float) destHeight / srcBitmap.getHeight());
        canvas.drawBitmap(srcBitmap, scaler, new Paint());
        return scratch;
    }
}
