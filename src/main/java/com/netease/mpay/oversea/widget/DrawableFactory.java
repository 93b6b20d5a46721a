/*
 * Wraps a bitmap in a drawable tied to the context's resources, passing null through, and reads a
 * color resource.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableFactory {

    public static Drawable create(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Passing the resources lets the drawable take its density from the screen's.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static int getColor(Resources resources, int colorRes) {
        return resources.getColor(colorRes);
    }
}
