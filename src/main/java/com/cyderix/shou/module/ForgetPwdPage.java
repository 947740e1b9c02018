/*
 * Resets a forgotten password with three requests to the ResetPassword endpoint:
 * handleVerification asks for a code by phone, handleNext checks the code, and handleOk sends the
 * new password. Each request is tagged get, check or reset, and onTcSuccess branches on that tag.
 * A successful check swaps the verification panel for the reset panel, and a successful reset
 * finishes the page. The time of the last code request is kept in the user_config preferences, and
 * mUIHandler uses it to run a 60-second countdown on the resend button that continues across
 * leaving and reopening the page.
 */
package com.cyderix.shou.module;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.URLEncoder;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONObject;

public class ForgetPwdPage extends TcActivity {

	@ViewInject(id = R.id.forget_input_phone)
	public EditText mInputPhone;

	@ViewInject(id = R.id.forget_pwd_btn_verification)
	public Button mVerificationBtn;

	@ViewInject(id = R.id.forget_pwd_vercode)
	public View mVerification;

	@ViewInject(id = R.id.forget_pwd_reset)
	public View mResetPwd;

	@ViewInject(id = R.id.forget_input_verification)
	public EditText mInputVerification;

	@ViewInject(id = R.id.forget_input_user_phone)
	public TextView mCurInputUserPhone;

	@ViewInject(id = R.id.forget_input_new_pwd)
	public EditText mInputNewPwd;

	@ViewInject(id = R.id.forget_input_new_pwd2)
	public EditText mInputNewPwd2;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_forget_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("收车通");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) (getResources()
				.getDimension(R.dimen.text_size_level5))));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// The page always starts on the verification step; the reset panel appears only after the
		// code is checked.
		mVerification.setVisibility(View.VISIBLE);
		mResetPwd.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当前距离请求验证码的时间
		long lastUpdateTime = PreferencesUtils.getLongtPreference(this,
				"user_config", "valide_code_time", 0L);
		// The button is enabled at once when no time has been stored (0) or more than 60000 ms
		// have passed; otherwise the countdown resumes. The stored sentinel 9999 also lands here,
		// since the current time minus 9999 far exceeds 60000.
		if (lastUpdateTime == 0L
				|| System.currentTimeMillis() - lastUpdateTime > 60000) {
			mVerificationBtn.setText("重新获取验证码");
			mVerificationBtn.setTextColor(getResources().getColor(R.color.blue));
			mVerificationBtn.setClickable(true);

		} else {
			mUIHandler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts the countdown again
		mUIHandler.removeMessages(0);
	}

	/**
	 * Each message is one countdown tick, where distance is the number of seconds since the stored
	 * request time. From 0 to 58 it shows 59 minus distance and queues the next tick in 1000 ms;
	 * for example, distance 10 shows (49). Otherwise the button is re-enabled and the time is
	 * replaced by the sentinel 9999, which ends the loop; a missing preference also reads as 9999.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			long lastUpdateTime = PreferencesUtils.getLongtPreference(
					ForgetPwdPage.this, "user_config", "valide_code_time",
					9999L);
			// 距上次请求验证码经过的秒数
			long distance = (System.currentTimeMillis() / 1000)
					- (lastUpdateTime / 1000);
			// 表明在有效限制内
			if (lastUpdateTime != 9999L && 0 <= distance
					&& distance < (60 - 1)) {
				mVerificationBtn.setText("重新获取验证码("
						+ String.valueOf(59 - distance) + ")");
				mVerificationBtn.setTextColor(getResources().getColor(
						R.color.gray_light));
				mVerificationBtn.setClickable(false);
				mUIHandler.sendEmptyMessageDelayed(0, 1000);
			} else {

				mVerificationBtn.setText("重新获取验证码");
				mVerificationBtn.setTextColor(getResources().getColor(
						R.color.blue));
				mVerificationBtn.setClickable(true);
				PreferencesUtils.setLongPreferences(ForgetPwdPage.this,
						"user_config", "valide_code_time", 9999L);
			}

		};
	};

	public void handleVerification(View v) {

		this.hideInputMethod(mInputPhone);

		String tempPhone = mInputPhone.getText().toString();
		if (TextUtils.isEmpty(tempPhone)) {
			this.showToastInThread("请输入手机号...");
			return;

		}
		// The phone is URL-encoded. The request time is stored and the countdown starts right
		// after sending, whatever the server later answers.
		String requestUrl = "mobile=" + URLEncoder.urlEncoder(tempPhone);
		requestUrl = TcServerApi.getRequestUrl("http://api.example/api/ResetPassword",
				requestUrl);
		executeHttp("get", requestUrl);
		PreferencesUtils.setLongPreferences(this, "user_config",
				"valide_code_time", System.currentTimeMillis());
		mUIHandler.sendEmptyMessage(0);

	}

	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog(getString(R.string.progressing));

	}

	@Override
	public void onTcSuccess(Object srcElement, String t) {
		// get replies are not parsed and only toast that the code was sent. check and reset
		// replies both read the Success field and treat its absence as false.
		if (srcElement.equals("get")) {
			showToastInThread("验证码已发送,请注意查收");
		} else if (srcElement.equals("check")) {

			try {
				JSONObject json = new JSONObject(t);
				boolean isSuccess = false;
				if (json.has("Success")) {
					isSuccess = json.getBoolean("Success");
				}
				if (isSuccess) {
					// The phone is HTML-escaped before it is wrapped in the font tag, so
					// characters such as < in the input show as text.
					mCurInputUserPhone.setText(Html
							.fromHtml("您的手机号是: <font color='#999999'>"
									+ TextUtils.htmlEncode(mInputPhone.getText().toString())
									+ "</font>"));
					mVerification.setVisibility(View.GONE);
					mResetPwd.setVisibility(View.VISIBLE);
				} else {

					showToastInThread("验证码错误");

				}
			} catch (Exception e) {
				showToastInThread(e.toString());

			}
		} else {

			// Any tag other than get or check is the reset reply; success closes the page.
			try {
				JSONObject json = new JSONObject(t);
				boolean isSuccess = false;
				if (json.has("Success")) {
					isSuccess = json.getBoolean("Success");
				}
				if (isSuccess) {
					showToastInThread("密码重置成功");
					this.finish();
				} else {

					showToastInThread("密码重置失败");

				}
			} catch (Exception e) {
				showToastInThread(e.toString());

			}
		}

	}

	public void handleNext(View v) {

		this.hideInputMethod(mInputVerification);

		String tempValideCode = mInputVerification.getText().toString();

		if (TextUtils.isEmpty(tempValideCode)) {
			this.showToastInThread("请输入正确的验证码");
			return;
		}

		// The phone is read again from mInputPhone rather than kept from the code request.
		String requestUrl = "mobile="
				+ URLEncoder.urlEncoder(mInputPhone.getText().toString())
				+ "&checkcode="
				+ URLEncoder.urlEncoder(tempValideCode);

		requestUrl = TcServerApi.getRequestUrl("http://api.example/api/ResetPassword",
				requestUrl);
		executeHttp("check", requestUrl);

	}

	public void handleOk(View v) {

		this.hideInputMethod(mInputNewPwd);

		String tempNewPwd1 = mInputNewPwd.getText().toString();

		if (TextUtils.isEmpty(tempNewPwd1)) {
			this.showToastInThread("请输入新密码");
			return;
		}

		String tempNewPwd2 = mInputNewPwd2.getText().toString();

		if (TextUtils.isEmpty(tempNewPwd2)) {
			this.showToastInThread("请再次输入新密码");
			return;
		}

		// Both fields must be non-empty and equal before the reset request is sent; the phone
		// again comes from mInputPhone.
		if (!tempNewPwd1.equals(tempNewPwd2)) {
			this.showToastInThread("两次输入的密码不一致");
			return;
		}

		String requestUrl = "mobile="
				+ URLEncoder.urlEncoder(mInputPhone.getText().toString())
				+ "&password="
				+ URLEncoder.urlEncoder(tempNewPwd1);

		requestUrl = TcServerApi.getRequestUrl("http://api.example/api/ResetPassword",
				requestUrl);
		executeHttp("reset", requestUrl);

	}

}
