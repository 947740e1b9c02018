// Stand-in for the update SDK's UmengUpdateAgent: asks the replacement server (update.example, reached through the
// JVM proxy) for the newest version, compares it with the app's versionCode and tells the listener on the main thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks for a newer version using the settings held in its static fields. When Wi-Fi is required
 * but absent, update() reports 2 without any request; otherwise it fetches the server's
 * VersionCode on a thread. Any failure reports 3. A code higher than the installed one reports 0,
 * otherwise 1. For 0 with auto-popup on, deliver() shows the dialog before telling the listener.
 */
public class UmengUpdateAgent {
	static final String CHECK_URL = "http://update.example/stub/update";

	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static UmengUpdateListener sListener;
	private static boolean sAutoPopup = true;
	private static boolean sOnlyWifi = true;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** This stand-in never downloads, so the listener is never told anything. */
	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sOnlyWifi = onlyWifi;
	}

	/** Checks in the background; the settings made right after this call (same main-thread turn) apply. */
	public static void update(final Context context) {
		sMain.post(new Runnable() {
			@Override
			public void run() {
				if (sOnlyWifi && !onWifi(context)) {
					deliver(context, 2, null);
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						check(context);
					}
				}, "update-check").start();
			}
		});
	}

	private static boolean onWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static void check(final Context context) {
		int status;
		UpdateResponse response = null;
		try {
			int current = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			JSONObject json = new JSONObject(get(CHECK_URL + "?versionCode=" + current));
			if (!json.optBoolean("Success")) {
				throw new IllegalStateException(json.optString("Message"));
			}
			response = new UpdateResponse();
			response.versionCode = json.getInt("VersionCode");
			response.version = json.optString("VersionName");
			response.updateLog = json.optString("UpdateLog");
			response.hasUpdate = response.versionCode > current;
			status = response.hasUpdate ? 0 : 1;
		} catch (Exception e) {
			status = 3;
			response = null;
		}
		final int result = status;
		final UpdateResponse info = response;
		sMain.post(new Runnable() {
			@Override
			public void run() {
				deliver(context, result, info);
			}
		});
	}

	private static void deliver(Context context, int status,
			UpdateResponse info) {
		if (status == 0 && sAutoPopup) {
			showUpdateDialog(context, info);
		}
		if (sListener != null) {
			sListener.onUpdateReturned(status, info);
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != 200) {
				throw new IllegalStateException("HTTP " + conn.getResponseCode());
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** Shows the new version's notes; this stand-in offers no download. */
	public static void showUpdateDialog(Context context, UpdateResponse info) {
		if (info == null) {
			return;
		}
		new AlertDialog.Builder(context).setTitle("发现新版本 " + info.version)
				.setMessage(info.updateLog).setPositiveButton("知道了", null)
				.show();
	}
}
