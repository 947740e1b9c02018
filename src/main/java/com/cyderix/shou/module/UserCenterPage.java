/*
 * Shows the name and company of the logged-in user, taken from TcApplication's stored user info,
 * and offers an update check, feedback and logout.
 */
package com.cyderix.shou.module;

import android.view.View;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

/**
 * 个人中心: 当前用户, 检查更新, 意见反馈, 退出登录
 */
public class UserCenterPage extends TcActivity {

	@ViewInject(id = R.id.tc_company_info_name)
	public TextView mUserName;

	@ViewInject(id = R.id.tc_company_info_company)
	public TextView mCompanyName;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_user_center_page);

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("个人中心");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		TcUser mTcUser = ((TcApplication) TcApplication.getInstance())
				.getUserInfo();
		// With no stored user, both text views keep the text from the layout.
		if (mTcUser != null) {
			mUserName.setText(mTcUser.EuName);
			mCompanyName.setText(mTcUser.EvName);
		}
	}

	/**
	 * 检查更新
	 */
	public void toUpdate(View v) {
		showProgressDialog(getString(R.string.update_progressing));
		// AccountTest expects this progress dialog to be closed once the answer dialog appears.
		initManualUpdate();
	}

	/**
	 * 意见反馈
	 */
	public void toFeedBack(View v) {
		toActivity(FeedBackPage.class);
	}

	/**
	 * 退出登录: 清除保存的登录结果和密码, 登录页和自动登录都不会再登录
	 */
	public void toLogout(View v) {
		// input_username is left in place, so LoginPage still fills in the user name but not the
		// password.
		PreferencesUtils.setStringPreferences(this, "user_config",
				"tb_login_info", "");
		PreferencesUtils.setStringPreferences(this, "user_config",
				"input_pwd", "");
		((TcApplication) TcApplication.getInstance()).saveUserInfo(null);
		finish();
	}
}
