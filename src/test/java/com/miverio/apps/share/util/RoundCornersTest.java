/*
 * Checks, with real native drawing, that the rounding of news images leaves the top two corners
 * transparent and keeps the bottom corners and centre as they were.
 */
package com.miverio.apps.share.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The top-corner rounding of news images, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundCornersTest {

    @Test
    public void onlyTheTopCornersBecomeTransparent() {
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // On a 40×40 all-red square, (0,0) and (39,0) are the top corners, (0,39) and (39,39) the
        // bottom ones, and (20,20) the centre.
        Bitmap rounded = ImageLoader.roundTopCorners(square);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(0, Color.alpha(rounded.getPixel(39, 0)));
        assertEquals(Color.RED, rounded.getPixel(0, 39));
        assertEquals(Color.RED, rounded.getPixel(39, 39));
        assertEquals(Color.RED, rounded.getPixel(20, 20));
    }
}
