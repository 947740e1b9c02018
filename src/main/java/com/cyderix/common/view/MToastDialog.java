package com.cyderix.common.view;

import android.content.Context;
import android.widget.Toast;

/**
 * toast UI.
 */
public class MToastDialog {

	/**
	 * short display duration.
	 */
	public static final int LENGTH_SHORT = 0;
	/**
	 * long display duration.
	 */
	public static final int LENGTH_LONG = 1;

	private static Toast mToast = null;

	/**
	 * show msg with short duration.
	 */
	public static void showMsg(Context context, String msg) {

		showMsg(context, msg, LENGTH_SHORT);
	}

	/**
	 * show msg.
	 * 
	 * @param context
	 * @param msg
	 * @param showTime
	 *            show time.
	 */
	public static void showMsg(Context context, String msg, int showTime) {
		// showTime goes straight to Toast, so LENGTH_SHORT and LENGTH_LONG must stay equal to
		// Toast's 0 and 1.
		Toast.makeText(context, msg, showTime).show();
	}

	/**
	 * show msg reusing a single toast.
	 * 
	 * @param context
	 */
	public static void showSameToast(Context context, String msg) {
		if (mToast == null) {
			// The first caller's context is kept until hideSameToast. Later contexts are ignored.
			mToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		}
		mToast.setText(msg);
		mToast.show();
	}

	/**
	 * hide same toast.
	 */
	public static void hideSameToast() {
		if (mToast != null) {
			mToast.cancel();
			// Cleared so the next showSameToast builds a fresh toast.
			mToast = null;
		}
	}
}
