package com.cyderix.shou.common.base;

import android.view.MotionEvent;

/**
 * Passes the raw MotionEvent for the touched item.
 */
public interface AbOnTouchListener {

    /**
     * 点击当前Item发生事件
     * @param event 触摸事件
     */
    void onTouch(MotionEvent event);

}
