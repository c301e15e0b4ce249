/*
 * Every answer is read from the context's current resources, so the results follow rotation and
 * other configuration changes instead of being fixed at start-up.
 */
package com.solrivo;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public final class ScreenUtils {
    /**
     * A screen of 600 by 1024 dp has a smallest width of 600 and counts as a tablet whichever way
     * it is held.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    /**
     * A screen held sideways whose smallest width is that of a tablet.
     */
    public static boolean isLandscapeTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Both conditions must hold, so a phone turned sideways is rejected because its smallest
        // width stays small.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * The screen's height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
