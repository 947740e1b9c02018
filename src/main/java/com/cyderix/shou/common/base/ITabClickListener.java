/*
 * Callback that receives the current tab View when its data should load.
 */
package com.cyderix.shou.common.base;

import android.view.View;

/**
 * 描述：当前TAB被再次点击时的时间回调函数
 */
public interface ITabClickListener {

    void onLoadData(View currentTab);

}
