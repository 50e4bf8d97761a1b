/*
 * Checks ImageColorCategory on bitmaps of a single colour. The background must be the bitmap's own
 * colour, and the primary and secondary text colours must reach contrast ratios of at least 4.5
 * and 3 against it. Without a bitmap, the background is white. The helpers compute relative
 * luminance and contrast ratio in the WCAG manner.
 */
package com.peldavo.peldavo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.peldavo.util.ImageColorCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The colours taken from a cover: its own colour behind text that stays readable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageColorCategoryTest {

    /**
     * Relative luminance: each channel is scaled to 0..1, linearised with the sRGB curve, then
     * weighted 0.2126, 0.7152 and 0.0722. White gives 1 and black gives 0.
     */
    private static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /**
     * Contrast ratio (L1 + 0.05) / (L2 + 0.05) with the lighter colour on top, so argument order
     * does not matter. White against black gives 1.05 / 0.05 = 21.
     */
    private static double contrast(int a, int b) {
        double la = luminance(a) + 0.05, lb = luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void textContrastsWithTheCoverColour() {
        // Light, dark, mid grey and saturated red covers, so both dark and light text colours are
        // needed.
        for (int cover : new int[]{Color.rgb(250, 240, 200), Color.rgb(20, 30, 90), Color.rgb(128, 128, 128), Color.rgb(200, 40, 40)}) {
            Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(cover);
            ImageColorCategory colors = new ImageColorCategory(bitmap);
            assertEquals(cover, colors.getBackgroundColor().getColor());
            assertTrue(contrast(cover, colors.getPrimaryColor().getColor()) >= 4.5);
            assertTrue(contrast(cover, colors.getSecondaryColor().getColor()) >= 3);
        }
        ImageColorCategory none = new ImageColorCategory(null);
        assertEquals(Color.WHITE, none.getBackgroundColor().getColor());
        assertTrue(contrast(Color.WHITE, none.getPrimaryColor().getColor()) >= 4.5);
    }
}
