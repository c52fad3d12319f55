/*
 * Converts density-independent pixels to physical pixels using the context's display metrics.
 */
package com.jaldeza.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static int dpToPx(long dp, Context context) {
        final DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(context);
        // The product is truncated, not rounded: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) (displayMetrics.density * (dp));
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
