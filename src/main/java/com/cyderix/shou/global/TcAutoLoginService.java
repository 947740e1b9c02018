/*
 * Signs the saved user in again in the background. Once started, it schedules a timer that fires
 * at once and then every 60 seconds, posting to a Handler that calls loadData. loadData reads the
 * stored username and password, DES-encrypts the password, URL-encodes both and sends a GET
 * sign-in Task, but only when both values are non-empty and the network is up. handleTask parses
 * the reply and, when a user results, saves the raw JSON to preferences and hands the user to the
 * application. onDestroy cancels the timer.
 */
package com.cyderix.shou.global;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.common.parser.TcLoginInfoParser;
import com.cyderix.shou.common.util.DES;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.URLEncoder;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcUser;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于自动登陆
 * 
 * 
 */
public class TcAutoLoginService extends IntentService implements IEventHandler {

	private Timer timer;

	/**
	 * Built on the thread that creates the service, so loadData and each Task.execute run there
	 * and not on the Timer's thread.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadData();
		}
	};

	public TcAutoLoginService() {
		super("TcAutoLoginService");
	}

	public TcAutoLoginService(String name) {
		super(name);
	}

	/**
	 * 不经IntentService的工作线程: 它在onHandleIntent之后停止服务, onDestroy随即取消定时器
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check stops repeated starts from scheduling extra timers while one is running.
		if (timer == null)
			onHandleIntent(intent);
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/**
		 * 立即执行一次,之后每隔60秒执行一次
		 */
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				mUIHandler.sendEmptyMessage(0);
			}
		}, 0, 60 * 1000);
	}

	@Override
	public void handleTask(Task task, int operation) {
		switch (operation) {
		case IEvent.OP_SUCCESS:
		// Only success and token events are handled; on failure the stored login is left as it is
		// and the next tick tries again.
		case IEvent.OP_TOKEN: {
			String t = (String) task.getResponseResult();
			TcUser mTcUser = null;
			try {
				mTcUser = (TcUser) JSONVerify.comsume(new TcLoginInfoParser(), t);
			} catch (Exception e) {
			}

			// A parse exception leaves mTcUser null, so nothing is stored.
			if (mTcUser != null) {
				PreferencesUtils.setStringPreferences(getApplicationContext(),
						"user_config", "tb_login_info", t);

				TcApplication mApplication = (TcApplication) TcApplication
						.getInstance();
				mApplication.saveUserInfo(mTcUser);
				if (TcConstant.DEBUG) {
					Log.e("TcAutoLoginService", "成功自动登陆");
				}
			}
			break;
		}
		}
	}

	private void loadData() {
		boolean isAutoLogin = true;
		String tempUserNames = PreferencesUtils.getStringPreference(this,
				"user_config", "input_username", "");
		if (TextUtils.isEmpty(tempUserNames)) {
			isAutoLogin = false;
		}

		String tempUserPwds = PreferencesUtils.getStringPreference(this,
				"user_config", "input_pwd", "");
		if (TextUtils.isEmpty(tempUserPwds)) {
			isAutoLogin = false;
		}

		if (isAutoLogin) {
			String password = DES.encryptDES(tempUserPwds.trim());
			String params = "username="
					+ URLEncoder.urlEncoder(tempUserNames.trim()) + "&password="
					+ URLEncoder.urlEncoder(password);
			String userUrl = TcServerApi.getRequestUrl(
					"http://app.example/api/signin", params);

			if (TcApplication.isNetworkAvailable(this)) {
				// The service is both srcElement and owner, so results come back to handleTask.
				Task mTask = new Task(this, userUrl, null);
				mTask.setOwner(this);
				mTask.setType("get");
				mTask.execute();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

}
