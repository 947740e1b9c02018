/*
 * Contract pairing an onReceive handler for a broadcast Context and Intent with a boolean
 * isFinishing query.
 */
package com.cyderix.shou.common.base;

import android.content.Context;
import android.content.Intent;

/**
 * 广播接收器通知
 */
public interface IBroadcastReceiver {

    boolean isFinishing();

    /**
     * receiver触发后执行
     */
    public void onReceive(Context context, Intent intent);

}
