/*
 * Main screen hosting three fragment tabs, BusinessCars, Lookup and MyMessage, in a SlidingTabView
 * under a title bar with a logo and a personal-center button. That button opens a popup whose
 * single button leads to UserCenterPage when user info exists, otherwise to LoginPage. Badges on
 * the "看看" and "我的" tabs mirror two boolean preferences in "user_config", re-read in onResume and
 * on each received broadcast. Activity results first update the brand and series filter held
 * statically on TcApplication, then go to the Lookup and BusinessCars fragments.
 */
package com.cyderix.shou;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.render.view.SlidingTabView;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcSeries;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;
import com.cyderix.shou.module.BusinessCars;
import com.cyderix.shou.module.LoginPage;
import com.cyderix.shou.module.Lookup;
import com.cyderix.shou.module.MyMessage;
import com.cyderix.shou.module.UserCenterPage;

import java.util.ArrayList;
import java.util.List;

/**
 * APP主页
 */
public class MainPage extends TcActivity implements ITabClickListener {
	// APP SlidingTabView
	@ViewInject(id = R.id.mAbSlidingTabView)
	public SlidingTabView mAbSlidingTabView;
	// 车源 看看 我的内容
	private BusinessCars mBusinessCars;
	private Lookup mLookup;
	private MyMessage mMyMessage;
	/**
	 * Badge view of the "我的" tab, set in initAbSlidingTabView; onResume uses it without a null
	 * check.
	 */
	private TextView mMessageTextView;
	private TextView mLookupTextView;
	/**
	 * Makes initUpdate run at most once per activity instance even if initLayout is called again.
	 */
	private boolean isShow = false;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_main_page);
		((TcApplication) TcApplication.getInstance()).openApp();
		if (!isShow) {
			initUpdate();
			isShow = true;
		}

		mTcTitleBar = getTitleBar();
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);

		// 标题栏
		TextView titleTextView = mTcTitleBar.getTitleTextButton();
		Drawable drawable = getResources().getDrawable(R.drawable.main_title_logo);
		// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
		// minimum size first; without them the logo would not show.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		titleTextView.setCompoundDrawables(drawable, null, null, null);
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setPadding(TcApplication.px2dip((int) getResources().getDimension(R.dimen.main_title_left)), 0, 0, 0);
		mTcTitleBar.setTitleText("");
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// 个人中心
		mTcTitleBar.clearRightView();
		// Right area sized to its content width and the full bar height before the personal-center
		// view is added.
		mTcTitleBar.getRightLayout().setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		View moreView = mInflater.inflate(R.layout.pcenter, null);
		moreView.setOnClickListener(mPcenterListener);
		mTcTitleBar.addRightView(moreView);

		// Also fills mMessageTextView and mLookupTextView, which onResume dereferences.
		initAbSlidingTabView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Default false: with no stored flag the badge background is removed.
		boolean messageShowTip = PreferencesUtils.getBooleanPreference(this, "user_config", "has_user_message_custom",
				false);
		if (messageShowTip) {
			mMessageTextView.setBackgroundResource(R.drawable.tip);
		} else {
			mMessageTextView.setBackgroundDrawable(null);
		}

		boolean lookupShowTip = PreferencesUtils.getBooleanPreference(this, "user_config", "has_look_up_tip", false);
		if (lookupShowTip) {
			mLookupTextView.setBackgroundResource(R.drawable.tip);
		} else {
			mLookupTextView.setBackgroundDrawable(null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		updateMessageState(intent);
	}

	private void updateMessageState(Intent intent) {
		String actionStr = intent.getAction();
		// Only these two actions change anything; each informs its fragment if created, then
		// re-reads the same preference key onResume uses so the badge matches it.
		if (actionStr.equals("user_message_custom")) {
			if (mMyMessage != null) {
				mMyMessage.updateMessageState(intent);
			}

			if (mMessageTextView != null) {
				boolean showTip = PreferencesUtils.getBooleanPreference(this, "user_config",
						"has_user_message_custom", false);
				if (showTip) {
					mMessageTextView.setBackgroundResource(R.drawable.tip);
				} else {
					mMessageTextView.setBackgroundDrawable(null);
				}
			}
		} else if (actionStr.equals("user_message_lookup")) {
			if (mLookup != null) {
				mLookup.updateMessageState(intent);
			}

			if (mLookupTextView != null) {
				boolean showTip = PreferencesUtils.getBooleanPreference(this, "user_config", "has_look_up_tip", false);
				if (showTip) {
					mLookupTextView.setBackgroundResource(R.drawable.tip);
				} else {
					mLookupTextView.setBackgroundDrawable(null);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch is on resultCode, not requestCode. For a brand, null clears both filters and
		// sets change_models; otherwise the series is kept only when there was no previous brand
		// or the Id is unchanged, e.g. previous Id "5" and new "7" clears the series and sets
		// change_models, while new "5" only adds the name.
		if (resultCode == TcConstant.SELECT_BRAND) {
			TcBrand mFilterSelectBrand = data.getParcelableExtra("select_models_brandid");
			if (mFilterSelectBrand == null) {
				TcApplication.mFilterSelectSeries = null;
				TcApplication.mFilterSelectBrand = null;
				// Extras added here travel in the same intent handed to both fragments below.
				data.putExtra("change_models", true);
			} else {
				data.putExtra("select_models_name", mFilterSelectBrand.Name);

				if (TcApplication.mFilterSelectBrand == null
						|| mFilterSelectBrand.Id.equals(TcApplication.mFilterSelectBrand.Id)) {
				} else {
					TcApplication.mFilterSelectSeries = null;
					data.putExtra("change_models", true);
				}

				// Assigned after the comparison above, which needs the previous brand.
				TcApplication.mFilterSelectBrand = mFilterSelectBrand;
			}
		} else if (resultCode == TcConstant.SELECT_SERIES) {
			// Replaced outright, becoming null if the extra is absent.
			TcApplication.mFilterSelectSeries = data.getParcelableExtra("select_models_seriesid");
		}

		// Forwarded for every result code, after the static filters are updated.
		if (mLookup != null) {
			mLookup.onActivityResult(requestCode, resultCode, data);
		}

		if (mBusinessCars != null) {
			mBusinessCars.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 滑动栏
	 */
	private void initAbSlidingTabView() {
		// With a limit of 3, all three pages stay attached when switching tabs.
		mAbSlidingTabView.getViewPager().setOffscreenPageLimit(3);

		mBusinessCars = new BusinessCars(this);
		mLookup = new Lookup(this);
		mMyMessage = new MyMessage(this);

		// The fragment, text and drawable lists are matched by index: tab i uses entry i of each.
		List<Fragment> mFragments = new ArrayList<Fragment>();
		mFragments.add(mBusinessCars);
		mFragments.add(mLookup);
		mFragments.add(mMyMessage);

		List<String> tabTexts = new ArrayList<String>();
		tabTexts.add("车源");
		tabTexts.add("看看");
		tabTexts.add("我的");

		List<Drawable> tabTextDrawable = new ArrayList<Drawable>();
		tabTextDrawable.add(getResources().getDrawable(R.drawable.main_tab_cheyuan_selector));
		tabTextDrawable.add(getResources().getDrawable(R.drawable.main_tab_kankan_selector));
		tabTextDrawable.add(getResources().getDrawable(R.drawable.main_tab_wode_selector));

		mAbSlidingTabView.setTabTextColor(getResources().getColor(R.color.sliding_text_normal));
		mAbSlidingTabView.setTabSelectColor(getResources().getColor(R.color.sliding_text_select));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.setTabLayoutBackgroundResource(R.drawable.slide_top);
		mAbSlidingTabView.setTabTextSize(TcApplication.px2dip((int) getResources().getDimension(R.dimen.text_size_level4)));
		mAbSlidingTabView.addItemViews(tabTexts, mFragments, tabTextDrawable, this);
		mAbSlidingTabView.setTabPadding(20, 8, 20, 8);

		// Badge views are looked up by tab text, so these strings must equal those added to
		// tabTexts.
		mMessageTextView = mAbSlidingTabView.getMessageTextView("我的");
		mLookupTextView = mAbSlidingTabView.getMessageTextView("看看");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed and routed to exitApp; its key-up and every other
		// key go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitApp();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Time of the last Back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long firstTime = 0;

	private boolean exitApp() {
		long secondTime = System.currentTimeMillis();
		// E.g. first press at 1000 ms: 1000 > 800, toast, firstTime = 1000; a press at 1500 exits
		// since 500 ≤ 800, but one at 1900 toasts again and restarts the window.
		if (secondTime - firstTime > 800) {
			showToastInThread("再按一次退出程序");
			firstTime = secondTime;
			return true;
		} else {
			((TcApplication) TcApplication.getInstance()).exitApp();
			finish();
		}
		return false;
	}

	@Override
	public void onLoadData(View tabView) {
	}

	/**
	 * 个人中心-跳转事件
	 */
	private final View.OnClickListener mPcenterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final View mainMoreBtn = mInflater.inflate(R.layout.activity_main_more_btn, null);
			mainMoreBtn.findViewById(R.id.main_more_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Destination depends on stored user info; the popup is hidden after
					// navigating.
					if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
						toActivity(UserCenterPage.class);
					} else {
						toActivity(LoginPage.class);
					}
					hideWindow();
				}
			});

			showWindow(v, mainMoreBtn, false);
		}
	};

}
