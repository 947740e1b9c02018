/*
 * Signs a user in from two text fields and saves what was typed to the user_config preferences
 * when the page stops. When both saved values exist, onResume shows the progress dialog and posts
 * message -1 for three seconds later, which runs handleLogin; onPause removes that pending
 * message. handleLogin checks the fields, then handleLogin2 encodes them and sends the request
 * with executeHttp. onTcSuccess parses the reply on a worker thread: a parsed user is stored and
 * the page finishes, otherwise a message goes back to the handler.
 */
package com.cyderix.shou.module;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcLoginInfoParser;
import com.cyderix.shou.common.util.DES;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.URLEncoder;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

public class LoginPage extends TcActivity {
	@ViewInject(id = R.id.login_username)
	public EditText mLoginUsername;
	@ViewInject(id = R.id.login_password)
	public EditText mLoginPwd;

	@ViewInject(id = R.id.login_username_delete)
	public View mLoginUsernameDel;
	@ViewInject(id = R.id.login_password_delete)
	public View mLoginPwdDel;
	/**
	 * Created with no Looper argument, so it runs messages on the thread that builds the activity;
	 * the worker thread in onTcSuccess posts its results here.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 triggers the delayed automatic login
			if (msg.what == -1) {
				handleLogin(null);
			} else {
				// Clearing the flag lets the next onTcStart show a dialog again; an obj that is
				// null or not a String only closes the dialog.
				isShowPress = false;
				removeProgressDialog();
				if (msg.obj instanceof String)
					showToastInThread(msg.obj.toString());
			}
		}
	};

	/**
	 * True while this page has a progress dialog up, so repeated onTcStart calls do not stack
	 * dialogs.
	 */
	private boolean isShowPress = false;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_login_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("收车通");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		// Each delete button shows only while its field has text; INVISIBLE keeps its layout
		// space, so the field does not shift.
		mLoginUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mLoginUsernameDel.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mLoginPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mLoginPwdDel.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mLoginUsernameDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginUsername.setText("");
			}
		});
		mLoginPwdDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginPwd.setText("");
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Auto-login needs both saved values; a missing one clears the flag, but any value that
		// does exist is still filled in.
		boolean isAutoLogin = true;
		String tempUserNames = PreferencesUtils.getStringPreference(
				LoginPage.this, "user_config", "input_username", "");
		if (!TextUtils.isEmpty(tempUserNames)) {
			mLoginUsername.setText(tempUserNames);
		} else
			isAutoLogin = false;
		String tempUserPwds = PreferencesUtils.getStringPreference(
				LoginPage.this, "user_config", "input_pwd", "");
		if (!TextUtils.isEmpty(tempUserPwds))
			mLoginPwd.setText(tempUserPwds);
		else
			isAutoLogin = false;
		if (isAutoLogin) {
			onTcStart(null);
			mUIHandler.sendEmptyMessageDelayed(-1, 3000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume schedules it again
		mUIHandler.removeMessages(-1);
	}

	@Override
	protected void onStop() {
		// An emptied field is skipped, so the value stored earlier stays in preferences and comes
		// back on the next onResume.
		super.onStop();
		String tempUserNames = mLoginUsername.getText().toString();
		if (!TextUtils.isEmpty(tempUserNames))
			PreferencesUtils.setStringPreferences(LoginPage.this,
					"user_config", "input_username", tempUserNames);
		String tempUserPwds = mLoginPwd.getText().toString();
		if (!TextUtils.isEmpty(tempUserPwds))
			PreferencesUtils.setStringPreferences(LoginPage.this,
					"user_config", "input_pwd", tempUserPwds);

	}

	/**
	 * Returns true only when both fields are non-empty; the user name is checked first, so with
	 * both empty only its toast appears.
	 */
	private boolean checkParams() {
		boolean isPass = false;
		String tempUserNames = mLoginUsername.getText().toString();
		if (TextUtils.isEmpty(tempUserNames)) {
			showToastInThread("请输入用户名...");
			return isPass;
		}
		String tempUserPwds = mLoginPwd.getText().toString();
		if (TextUtils.isEmpty(tempUserPwds)) {
			showToastInThread("请输入密码...");
			return isPass;
		}
		return !isPass;
	}

	/**
	 * Called from the layout and, with a null view, by the delayed -1 message; the keyboard is
	 * hidden before validating.
	 */
	public void handleLogin(View v) {
		hideInputMethod(mLoginPwd);
		if (checkParams()) {
			String userName = mLoginUsername.getText().toString();
			String userPwd = mLoginPwd.getText().toString();
			handleLogin2(userName, userPwd);
		}
	}

	private void handleLogin2(String tempUserName, String tempPwd) {
		// The password is trimmed, DES-encrypted, then URL-encoded, and the user name is trimmed
		// and URL-encoded, giving username=...&password=... for the server API to build the
		// request from.
		String password = DES.encryptDES(tempPwd.trim());
		String params = "username="
				+ URLEncoder.urlEncoder(tempUserName.trim()) + "&password="
				+ URLEncoder.urlEncoder(password);
		params = TcServerApi.getRequestUrl("http://server-a.example/api/signin", params);
		executeHttp("http://server-a.example/api/signin", params);
	}
	public void handleForgetPwd(View v) {
		toActivity(ForgetPwdPage.class);
	}

	@Override
	public void onTcStart(Object srcElement) {
		if (!isShowPress) {
			isShowPress = true;
			showProgressDialog(getString(R.string.progressing));
		}
	}

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// A null user sends a message with a null obj, which only closes the dialog;
					// an exception sends its message text to be shown as a toast.
					TcUser mTcUser = (TcUser) JSONVerify.comsume(new TcLoginInfoParser(),
							t);
					if (mTcUser != null) {
						// The raw response text is kept under tb_login_info, and the parsed user
						// is handed to the application.
						PreferencesUtils.setStringPreferences(
								getApplicationContext(), "user_config",
								"tb_login_info", t);
						((TcApplication) TcApplication.getInstance())
								.saveUserInfo(mTcUser);
						showToastInThread("登录成功");
						boolean hasSelectCity = ((TcApplication) TcApplication
								.getInstance()).hasSelectCity();
						// A user with no city chosen yet is sent to city selection before this
						// page finishes; the return skips the handler, so isShowPress is not reset
						// on this path.
						if (!hasSelectCity)
							toActivity(SelectCityPage.class);
						finish();
						return;
					} else {
						msg.obj = mTcUser;
					}
				} catch (Exception e) {
					msg.obj = e.getMessage();
				}
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}
}
