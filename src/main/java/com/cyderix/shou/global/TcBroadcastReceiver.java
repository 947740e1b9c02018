/*
 * Broadcast receiver that adds no behaviour of its own and passes every broadcast to
 * MarsBroadcastReceiver.
 */
package com.cyderix.shou.global;

import android.content.Context;
import android.content.Intent;

import com.cyderix.common.MarsBroadcastReceiver;

public class TcBroadcastReceiver extends MarsBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
}
