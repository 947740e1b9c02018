/*
 * Contract for showing a bitmap on a View, using its display config, once loading completes, or a
 * given bitmap when loading fails.
 */
package com.cyderix.common.bitmap.display;

import android.graphics.Bitmap;
import android.view.View;

import com.cyderix.common.bitmap.core.BitmapDisplayConfig;

public interface Displayer {
    void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);

    void loadFailDisplay(View imageView, Bitmap bitmap);
}
