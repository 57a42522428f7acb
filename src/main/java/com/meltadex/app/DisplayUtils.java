/*
 * Compares the display's width in pixels with a reference width from resources to decide whether
 * the column counts need adjusting.
 */
package com.meltadex.app;

import android.content.Context;

/**
 * What ColumnGridLayoutManager needs to know of the display.
 */
public class DisplayUtils
{
    /**
     * The width, in pixels of this display, that the default column counts were made for.
     */
    public static int getReferenceWidth(Context context)
    {
        // getDimensionPixelSize converts the dimension for this display's density.
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }

    /**
     * True when this display is not as wide as the reference, so the default column counts do not
     * fit it.
     */
    public static boolean shouldAdjustColumns(Context context)
    {
        // Any difference counts, wider as well as narrower.
        return context.getResources().getDisplayMetrics().widthPixels != getReferenceWidth(context);
    }
}
