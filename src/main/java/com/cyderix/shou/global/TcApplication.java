/*
 * Application object holding process-wide state: static car filter choices and tip flags, the
 * logged-in user, and the city found by location. requestLocation runs the location chain: a last
 * known or fresh fix, reverse geocoding on a worker thread, a province lookup in the bundled
 * assets, then a city list request on the main thread. A matching city sets mLocalCityID and
 * mLocalCity and sends LOCATE_RESULT. The user is read lazily from user_config preferences;
 * openApp resets tips and starts locating, while exitApp clears filters, tips, location updates
 * and the auto-login service.
 */
package com.cyderix.shou.global;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyderix.common.MarsApplication;
import com.cyderix.common.MarsBitmap;
import com.cyderix.common.MarsBroadcastReceiver;
import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcCityParser;
import com.cyderix.shou.common.parser.TcLoginInfoParser;
import com.cyderix.shou.common.parser.TcProvinceParser;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcCity;
import com.cyderix.shou.entlty.TcProvince;
import com.cyderix.shou.entlty.TcSeries;
import com.cyderix.shou.entlty.TcUser;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * 应用: 登录用户, 车源筛选条件, 提示标记, 选择城市与定位
 */
public class TcApplication extends MarsApplication {

	/**
	 * 车源筛选: 品牌, 车系, 级别, 价格, 车龄, 里程
	 */
	public static TcBrand mFilterSelectBrand;
	public static TcSeries mFilterSelectSeries;
	public static String mFilterSelectLevel;
	public static String mFilterSelectPrice;
	public static String mFilterSelectAge;
	public static String mFilterSelectMile;

	/**
	 * 本次运行是否已检查过 看看(急求急售) / 我的(定车) 的新消息 0:未检查 1:已检查
	 */
	public static volatile int has_update_seek_sale_tip = 0;
	/**
	 * Reset to 0 by openApp and exitApp; volatile so a write on one thread is seen by others.
	 */
	public static volatile int has_update_look_up_tip = 0;

	/**
	 * The name getLocalCity returns until a city is matched.
	 */
	private static final String LOCATING = "正在定位...";

	/**
	 * 当前登录用户
	 */
	private volatile TcUser mUser;

	/**
	 * 定位得到的城市名称和id
	 */
	private volatile String mLocalCity = LOCATING;
	/**
	 * Stays null until a city matches; requestLocation treats non-null as already located and only
	 * rebroadcasts.
	 */
	private volatile String mLocalCityID;

	private LocationManager mLocationManager;
	/**
	 * True while mLocationListener is registered for updates.
	 */
	private boolean isLocating = false;

	/**
	 * Carries results from the geocoding thread back to the main thread.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		// Set before super.onCreate, so it is already in place while the parent initialises.
		setUserAgent("Android " + Build.VERSION.RELEASE + "; " + Build.MODEL);
		super.onCreate();
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 清除车源筛选条件
	 */
	public static void clearSelectFilter() {
		mFilterSelectBrand = null;
		mFilterSelectSeries = null;
		mFilterSelectLevel = null;
		mFilterSelectPrice = null;
		mFilterSelectAge = null;
		mFilterSelectMile = null;
	}

	/**
	 * 当前登录用户, 没有登录时为 null. 内存中没有时读取上次保存的登录结果 (user_config/tb_login_info)
	 */
	public TcUser getUserInfo() {
		// Preferences are read only while mUser is null; a parse failure leaves it null and the
		// next call tries again.
		if (mUser == null) {
			String loginInfo = PreferencesUtils.getStringPreference(this,
					"user_config", "tb_login_info", "");
			if (!TextUtils.isEmpty(loginInfo)) {
				try {
					mUser = (TcUser) JSONVerify.comsume(new TcLoginInfoParser(),
							loginInfo);
				} catch (Exception e) {
				}
			}
		}
		return mUser;
	}

	public boolean hasUserInfo() {
		TcUser user = getUserInfo();
		// A user with an empty EuId counts as not logged in.
		return user != null && !TextUtils.isEmpty(user.EuId);
	}

	/**
	 * 保存登录用户, null 为退出登录
	 */
	public void saveUserInfo(TcUser user) {
		// Only the in-memory user changes here; the stored tb_login_info is left as it is.
		mUser = user;
	}

	/**
	 * 记录当前显示的页面, 广播交给它处理
	 */
	public void updateCurBasePage(TcActivity page) {
		MarsBroadcastReceiver.setCurPage(page);
	}

	/**
	 * 进入主页
	 */
	public void openApp() {
		has_update_seek_sale_tip = 0;
		has_update_look_up_tip = 0;
		// Tips are reset so this session checks for new messages again.
		requestLocation();
	}

	/**
	 * 退出应用
	 */
	public void exitApp() {
		clearSelectFilter();
		has_update_seek_sale_tip = 0;
		has_update_look_up_tip = 0;
		stopLocation();
		stopService(new Intent(this, TcAutoLoginService.class));
		MarsBroadcastReceiver.setCurPage(null);
	}

	/**
	 * 用户是否已选择过城市
	 */
	public boolean hasSelectCity() {
		return PreferencesUtils.getBooleanPreference(this, "user_config",
				TcConstant.HAS_SELECT_CITY_NAME, false);
	}

	public void setSelectCity() {
		PreferencesUtils.setBooleanPreferences(this, "user_config",
				TcConstant.HAS_SELECT_CITY_NAME, true);
	}

	/**
	 * 把定位城市保存为选择的城市
	 */
	public void saveLocationCity() {
		PreferencesUtils.setStringPreferences(this, "user_config",
				"select_city_name", getLocalCity());
		PreferencesUtils.setStringPreferences(this, "user_config",
				"select_city_id", getLocalCityID());
		setSelectCity();
	}

	/**
	 * 定位城市名称, 未定位时为"正在定位..."
	 */
	public String getLocalCity() {
		return mLocalCity;
	}

	public String getLocalCityID() {
		return mLocalCityID;
	}

	/**
	 * 开始定位. 位置 -> 地址(Geocoder) -> 省份(assets/province) -> 城市(CityInfo),
	 * 得到城市后发送广播 Locate_result
	 */
	public void requestLocation() {
		// Already located: the result is broadcast again instead of locating anew.
		if (mLocalCityID != null) {
			sendBroadcast(new Intent(TcConstant.LOCATE_RESULT));
			return;
		}
		// A request already waiting for a fix is not repeated.
		if (isLocating) {
			return;
		}
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		if (mLocationManager == null) {
			return;
		}
		List<String> providers = mLocationManager.getProviders(true);
		// A cached fix from any enabled provider is used first, avoiding the wait for a new one.
		for (String provider : providers) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				resolveLocation(location);
				return;
			}
		}
		for (String provider : providers) {
			// Registers every enabled provider with no time or distance limit; the first fix from
			// any of them ends all of them through stopLocation. With no enabled provider nothing
			// is registered and isLocating stays false.
			mLocationManager.requestLocationUpdates(provider, 0, 0,
					mLocationListener, Looper.getMainLooper());
			isLocating = true;
		}
	}

	private void stopLocation() {
		if (isLocating && mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		isLocating = false;
	}

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Stopping first keeps later fixes from other providers from starting more lookups.
			stopLocation();
			resolveLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * 地址解析在子线程进行, 城市列表在主线程请求
	 */
	private void resolveLocation(final Location location) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Address address = null;
				try {
					// Asks for one address with Chinese-locale names, which are then compared with
					// the asset and server names.
					List<Address> addresses = new Geocoder(TcApplication.this,
							Locale.CHINA).getFromLocation(location.getLatitude(),
							location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						address = addresses.get(0);
					}
				} catch (Exception e) {
				}
				if (address == null) {
					// A geocoder failure or empty result ends quietly; mLocalCityID stays null, so
					// a later requestLocation tries again.
					return;
				}
				// The locality is the city; when it is empty the admin area stands in, as for a
				// municipality where province and city share a name.
				final String cityName = TextUtils.isEmpty(address.getLocality()) ? address
						.getAdminArea() : address.getLocality();
				final TcProvince province = findProvince(address.getAdminArea());
				if (province == null || TextUtils.isEmpty(cityName)) {
					return;
				}
				// loadLocalCity is posted to the main thread, so its Task starts there.
				mUIHandler.post(new Runnable() {

					@Override
					public void run() {
						loadLocalCity(province.Id, cityName);
					}
				});
			}
		}).start();
	}

	/**
	 * 在 assets/province 中找省份, 名称互相包含即可 ("北京市" 与 "北京")
	 */
	private TcProvince findProvince(String adminArea) {
		if (TextUtils.isEmpty(adminArea)) {
			return null;
		}
		try {
			// The whole asset is read into one buffer and parsed as a province group.
			InputStream is = getAssets().open("province");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			TcGroup<TcProvince> provinces = (TcGroup<TcProvince>) JSONVerify
					.comsume(new GroupParser<TcProvince>(new TcProvinceParser()),
							new String(buffer));
			for (TcProvince province : provinces) {
				if (isSameName(adminArea, province.Name)) {
					return province;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static boolean isSameName(String a, String b) {
		// Prefix match in either direction, e.g. "黑龙江省" and "黑龙江" match both ways; an empty name
		// never matches.
		return !TextUtils.isEmpty(a) && !TextUtils.isEmpty(b)
				&& (a.startsWith(b) || b.startsWith(a));
	}

	/**
	 * 取省份的城市, 找到定位城市后记录并发送广播
	 */
	private void loadLocalCity(String provinceId, final String cityName) {
		String requestUrl = TcServerApi.getRequestUrl(TcServerApi.cityUrl,
				"provinceId=" + provinceId);
		Task mTask = new Task(TcServerApi.cityUrl, requestUrl, null);
		mTask.setOwner(new IEventHandler() {

			@Override
			public void handleTask(Task task, int operation) {
				// OP_TOKEN is treated like success; every other result leaves the location unset.
				if (operation != IEvent.OP_SUCCESS && operation != IEvent.OP_TOKEN) {
					return;
				}
				try {
					TcGroup<TcCity> citys = (TcGroup<TcCity>) JSONVerify.comsume(
							new GroupParser<TcCity>(new TcCityParser()),
							task.getResponseResult().toString());
					for (TcCity city : citys) {
						// The first city whose name is a prefix of, or starts with, the geocoded
						// name wins, e.g. "广州市" and "广州".
						if (isSameName(cityName, city.Name)) {
							mLocalCityID = city.Id;
							mLocalCity = city.Name;
							// Receivers can now read getLocalCity and getLocalCityID.
							sendBroadcast(new Intent(TcConstant.LOCATE_RESULT));
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
		mTask.setType("get");
		mTask.execute();
	}

	/**
	 * 拨打电话对话框
	 * 
	 * @param view
	 *            R.layout.tc_dialog_phone_layout
	 */
	public void showPhoneDialog(final TcActivity activity, View view,
			final String mobile) {
		// A number given as an image URL is shown as that image, a plain number as text.
		if (mobile.startsWith("http")) {
			MarsBitmap.create(activity).display(view.findViewById(R.id.tc_dialog_phone_pic), mobile);
		} else {
			((TextView) view.findViewById(R.id.tc_dialog_input_phone)).setText(mobile);
		}
		view.findViewById(R.id.tc_dialog_btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the same dialog id as showDialog below, so either button closes
						// this dialog.
						activity.removeDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER);
					}
				});
		view.findViewById(R.id.tc_dialog_btn_call).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.removeDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER);
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + mobile));
						activity.startActivity(intent);
					}
				});
		// Both buttons are wired before the dialog is shown.
		activity.showDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER, view);
	}
}
