package com.cyderix.common.bitmap.core;

import android.graphics.Bitmap;

/**
 * 一次图片显示的配置 加载中和加载失败时显示的图片
 */
public class BitmapDisplayConfig {

    private Bitmap loadingBitmap;

    private Bitmap loadFailBitmap;

    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        this.loadingBitmap = loadingBitmap;
    }

    public Bitmap getLoadFailBitmap() {
        return loadFailBitmap;
    }

    public void setLoadFailBitmap(Bitmap loadFailBitmap) {
        this.loadFailBitmap = loadFailBitmap;
    }
}
