/*
 * Holds the image a display request shows when loading fails; if it is null, a failed load leaves
 * the view unchanged.
 */
package com.cyderix.common.bitmap.core;

import android.graphics.Bitmap;

/**
 * 一次图片显示的配置 加载失败时显示的图片
 */
public class BitmapDisplayConfig {

    private Bitmap loadFailBitmap;

    public Bitmap getLoadFailBitmap() {
        return loadFailBitmap;
    }

    public void setLoadFailBitmap(Bitmap loadFailBitmap) {
        this.loadFailBitmap = loadFailBitmap;
    }
}
