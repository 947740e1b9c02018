/*
 * Forwards each broadcast to the screen last registered with setCurPage, and skips delivery when
 * none is set or that screen is finishing.
 */
package com.cyderix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 把广播交给当前显示的页面 (MarsActivity.onReceive).
 * 
 * <p>
 * 框架不依赖应用层: 应用在页面显示时调用 setCurPage 登记当前页面
 * (TcApplication.updateCurBasePage 里调用 MarsBroadcastReceiver.setCurPage(page)).
 */
public class MarsBroadcastReceiver extends BroadcastReceiver {

	/**
	 * 当前页面 只在主线程读写
	 */
	private static MarsActivity mCurPage;

	public static void setCurPage(MarsActivity page) {
		mCurPage = page;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The static field is read once into a local, so the null check and the call use the same
		// reference.
		MarsActivity page = mCurPage;
		if (page != null && !page.isFinishing()) {
			page.onReceive(context, intent);
		}
	}
}
