/*
 * Fragment tab with three entries; each opens the login page when no user is stored, or its own
 * page otherwise. On start, with a user present and only while
 * TcApplication.has_update_seek_sale_tip is 0, it requests a count through a Task that reports
 * back to handleTask. handleTask parses the JSON on a worker thread. For a successful reply with a
 * positive ItemCount, it stores a flag and broadcasts an intent carrying that count.
 * updateMessageState reads the same extras to show or hide the badge.
 */
package com.cyderix.shou.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONObject;

public class Lookup extends Fragment implements ITabClickListener,
		IEventHandler {

	private TextView soldCount;

	private View soldView;

	private String mCurCityID;

	private final View.OnClickListener mViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vId = v.getId();
			switch (vId) {
			case R.id.look_up_standard:
				if (!((TcApplication) TcApplication.getInstance())
						.hasUserInfo()) {
					getCurContext().toActivity(LoginPage.class);
				} else {
					getCurContext().toActivity(MovedQueryPage.class);
				}
				break;
			case R.id.look_up_valuation:
				if (!((TcApplication) TcApplication.getInstance())
						.hasUserInfo()) {
					getCurContext().toActivity(LoginPage.class);
				} else {
					getCurContext().toActivity(ValuationPage.class);
				}
				break;
			case R.id.look_up_sold:
				if (!((TcApplication) TcApplication.getInstance())
						.hasUserInfo()) {
					getCurContext().toActivity(LoginPage.class);
				} else {

					// Opening the list counts as having seen it, so the stored flag is cleared and
					// the badge is hidden at once.
					getCurContext().toActivity(SeekSalePage.class);
					PreferencesUtils.setBooleanPreferences(getCurContext(),
							"user_config", "has_look_up_tip", false);

					soldView.setVisibility(View.GONE);
					soldCount.setVisibility(View.INVISIBLE);

				}
				break;
			default:

				break;

			}
		}
	};

	private TcActivity mTcActivity;

	/**
	 * getActivity() returns null before the fragment is attached, so this leaves the field null
	 * until onAttach or getCurContext fills it.
	 */
	public Lookup() {
		super();
		this.mTcActivity = (TcActivity) getActivity();
	}

	public Lookup(TcActivity mTcActivity) {
		super();
		this.mTcActivity = mTcActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getCurContext is called only to cache the host activity in mTcActivity.
		if (mTcActivity == null)
			getCurContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.look_up_layout, null);
		root.findViewById(R.id.look_up_sold).setOnClickListener(
				mViewClickListener);
		root.findViewById(R.id.look_up_standard).setOnClickListener(
				mViewClickListener);
		root.findViewById(R.id.look_up_valuation).setOnClickListener(
				mViewClickListener);
		soldView = root.findViewById(R.id.jiqiu_jishou_tip);
		soldCount = (TextView) root.findViewById(R.id.jiqiu_jishou_count);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Falls back to 201 when no lookup city is saved; the value becomes the request's cityId.
		mCurCityID = PreferencesUtils.getStringPreference(getCurContext(),
				"user_config", "select_lookup_city_id", "201");
		if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
			if (TcApplication.has_update_seek_sale_tip == 0) {
				loadSeekSaleTip();
			}
		}
	}

	/**
	 * Does nothing until onCreateView has set the views. For example, a count of 3 with the flag
	 * true shows the badge with 3, while a count of 3 with the flag false, or a count of 0, hides
	 * it.
	 */
	public void updateMessageState(Intent intent) {
		if (soldView != null) {
			int ItemCount = intent.getIntExtra("has_look_up_tip_count", 0);
			boolean hasUpdate = intent.getBooleanExtra("has_look_up_tip", false);

			if (ItemCount > 0 && hasUpdate) {
				soldView.setVisibility(View.VISIBLE);
				soldCount.setVisibility(View.VISIBLE);
				soldCount.setText("今日新增" + ItemCount + "条");
			} else {
				soldView.setVisibility(View.GONE);
				soldCount.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadSeekSaleTip() {
		String evuId = ((TcApplication) TcApplication.getInstance())
				.getUserInfo().EuId;
		String params = "cityId=" + mCurCityID + "&memberId=" + evuId;
		params = TcServerApi.getRequestUrl("http://server-a.example/api/GetBuyAndSaleInfo", params);
		Task mTask = new Task("http://server-a.example/api/GetBuyAndSaleInfo", params, null);
		mTask.setOwner(this);
		mTask.setType("get");
		mTask.execute();

	}

	@Override
	public void onLoadData(View tabView) {

	}

	@Override
	public void handleTask(Task task, int operation) {
		switch (operation) {
		// operations that carry a response result
		case IEvent.OP_SUCCESS:
		// OP_TOKEN falls through, so both operations parse the response the same way.
		case IEvent.OP_TOKEN:
			final String t = task.getResponseResult().toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject(t);
						boolean isSuccess = false;
						if (json.has("Success")) {
							isSuccess = json.getBoolean("Success");
						}
						int ItemCount =0;
						if (json.has("ItemCount")) {
							ItemCount = json.optInt("ItemCount");
						}
						if (isSuccess && ItemCount > 0) {
							Intent toIntent = new Intent("user_message_lookup");
							toIntent.putExtra("has_look_up_tip",true);
							toIntent.putExtra("has_look_up_tip_count",ItemCount);
							PreferencesUtils.setBooleanPreferences(getCurContext(),
									"user_config", "has_look_up_tip", true);
							getCurContext().sendBroadcast(toIntent);
						}
						// Set after any parsed reply, even one with no new items, so later onStart
						// calls skip the request; a JSON error jumps to the catch first and leaves
						// it 0, so the next onStart tries again.
						TcApplication.has_update_seek_sale_tip = 1;
					} catch (Exception e) {

					}
				}
			}).start();
			break;
		}
	}

	/**
	 * Prefers the cached activity while it is not finishing, otherwise re-reads getActivity(); if
	 * that is null too, the old value is returned, which may be finishing or null.
	 */
	private TcActivity getCurContext() {
		if (mTcActivity != null)
			if (!mTcActivity.isFinishing()) {
				return mTcActivity;
			}
		if (getActivity() != null)
			mTcActivity = (TcActivity) getActivity();
		return mTcActivity;
	}

}
