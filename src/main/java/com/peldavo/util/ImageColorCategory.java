/*
 * Reduces a cover bitmap to one average colour and chooses text colours by its brightness. The
 * constructor does all the work, and the getters return the three fixed swatches.
 */
package com.peldavo.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colours picked from a cover: the background is the cover's average colour, the primary and
 * secondary colours are text colours that stay readable on it. A missing cover gives a white
 * background.
 */
public class ImageColorCategory {

    /**
     * Wraps one ARGB colour int.
     */
    public static class Swatch {
        private final int mColor;

        Swatch(int color) {
            mColor = color;
        }

        public int getColor() {
            return mColor;
        }
    }

    private Swatch mBackgroundColor;
    private Swatch mPrimaryColor;
    private Swatch mSecondaryColor;

    public ImageColorCategory(Bitmap bitmap) {
        int background = Color.WHITE;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Scaling to 16x16 with filtering caps the averaging at 256 pixels for any cover size.
            Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
            int[] pixels = new int[16 * 16];
            small.getPixels(pixels, 0, 16, 0, 0, 16, 16);
            // Each channel is summed over 256 pixels, then divided below.
            long r = 0, g = 0, b = 0;
            for (int p : pixels) {
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
            }
            // Integer division truncates the means, and Color.rgb makes the result opaque.
            background = Color.rgb((int) (r / pixels.length), (int) (g / pixels.length), (int) (b / pixels.length));
        }
        // Weighted luminance runs from 0 to 1. Pure red gives 0.299, which is dark, so the text is
        // white; the white default gives 1.0, so the text is black.
        boolean dark = luminance(background) < 0.5;
        mBackgroundColor = new Swatch(background);
        mPrimaryColor = new Swatch(dark ? Color.WHITE : Color.BLACK);
        mSecondaryColor = new Swatch(dark ? 0xFFDDDDDD : 0xFF222222);
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    public Swatch getBackgroundColor() {
        return mBackgroundColor;
    }

    public Swatch getPrimaryColor() {
        return mPrimaryColor;
    }

    public Swatch getSecondaryColor() {
        return mSecondaryColor;
    }
}
