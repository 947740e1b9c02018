/*
 * Keeps app-wide state in a static singleton that onCreate sets: network state, package version,
 * display metrics and a user agent. The static helpers dip2px, px2dip and the density accessors
 * all read fields through getInstance(), so they depend on onCreate having run first; only getSize
 * checks for a missing instance. Screen size and version name are read again lazily while they are
 * still zero or empty.
 */
package com.cyderix.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.cyderix.common.utils.NetworkUtils;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.common.view.MToastDialog;

public class MarsApplication extends Application {

	public static int mNetWorkState = NetworkUtils.NETWORK_NONE;

	private int mVersionCode;
	private String mVersionName;

	private static MarsApplication instance;

	private static final String TAG = "TcApplication";

	private boolean debug = TcConstant.DEBUG;

	private String userAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before initMetrics, because setDmDensityDpi and getDmDensityDpi both go
		// through getInstance().
		instance = this;
		mNetWorkState = NetworkUtils.getNetworkState(this);
		initLocalVersion();
		initMetrics(this);
		if (TextUtils.isEmpty(userAgent)) {
			MToastDialog.showMsg(this, "user_agent为null");
		}
	}

	public static MarsApplication getInstance() {
		return instance;
	}

	/**
	 * 初始化本地版本信息
	 */
	public void initLocalVersion() {
		// On failure the version code stays 0 and the name stays null, and the error is logged
		// only when TcConstant.DEBUG is on.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			mVersionCode = pinfo.versionCode;
			mVersionName = pinfo.versionName;
		} catch (Exception e) {
			if (debug) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		if (TextUtils.isEmpty(mVersionName)) {
			initLocalVersion();
		}
		return mVersionName;
	}

	private void initMetrics(Context context) {
		DisplayMetrics curMetrics = context.getResources().getDisplayMetrics();
		setDmDensityDpi(curMetrics.densityDpi);
		// densityDpi is held as a float, so this divides in floating point: 240 dpi gives 1.5 and
		// 120 gives 0.75.
		scale = getDmDensityDpi() / 160;
		mScreenWidth = curMetrics.widthPixels;
		mScreenHeight = curMetrics.heightPixels;
	}

	private int mScreenWidth;
	private int mScreenHeight;

	public int getScreenWidth() {
		if (mScreenWidth == 0) {
			initMetrics(this);
		}
		return mScreenWidth;
	}

	public int getScreenHeight() {
		if (mScreenHeight == 0) {
			initMetrics(this);
		}
		return mScreenHeight;
	}

	/**
	 * dmDensityDpi 取值范围如下 Low-resoultion screen 120 Medium-resoultion 160
	 * High-resoultion screen 240 XHigh-resoultion screen 320
	 */
	private float dmDensityDpi = 0;
	private float scale = 0;

	public static float getDmDensityDpi() {
		return MarsApplication.getInstance().dmDensityDpi;
	}

	public static void setDmDensityDpi(float dmDensityDpi) {
		MarsApplication.getInstance().dmDensityDpi = dmDensityDpi;
	}

	/**
	 * 计算与当前机器符合的像素
	 */
	public static int dip2px(float dipValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at scale 1.5, 11 dp gives 16.5
		// + 0.5 = 17 px.
		return (int) (dipValue * MarsApplication.getInstance().scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(float pxValue) {
		return (int) (pxValue / MarsApplication.getInstance().scale + 0.5f);
	}

	public static int getSize(int size) {
		if (MarsApplication.getInstance() == null) {
			return size;
		}
		// A scale of 0 means the metrics were never read, so WRAP_CONTENT is returned instead of a
		// scaled size.
		if (MarsApplication.getInstance().scale == 0) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			size = (int) (size * MarsApplication.getInstance().scale);
			// Truncates and then clamps to 1: at scale 0.75, size 3 gives 2, and size 1 gives 0,
			// which is raised to 1.
			return size < 1 ? 1 : size;
		}
	}

}
