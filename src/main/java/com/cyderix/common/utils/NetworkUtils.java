/*
 * Reports whether the device has a connected network and whether it is Wi-Fi, as one of the three
 * int constants below. A missing connectivity service, no active network, or a missing permission
 * all give NETWORK_NONE.
 */
package com.cyderix.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtils {

	public static final int NETWORK_NONE = 0;

	public static final int NETWORK_WIFI = 1;

	public static final int NETWORK_MOBILE = 2;

	/**
	 * @return 0 无网络 1 wifi 2 移动网络
	 */
	public static int getNetworkState(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return NETWORK_NONE;
			}
			// Any other connected type, such as Ethernet or Bluetooth, is also reported as
			// NETWORK_MOBILE.
			return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI
					: NETWORK_MOBILE;
		} catch (SecurityException e) {
			// 没有 ACCESS_NETWORK_STATE 权限
			return NETWORK_NONE;
		}
	}
}
