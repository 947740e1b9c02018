/*
 * Looks up the standard for a chosen city and shows it. The city starts from the saved
 * select_city_id and name and can be changed through SelectCityPage. toQuery sends the city's id,
 * and onTcSuccess parses the reply on a worker thread and posts the result to the UI handler,
 * which shows it or reports no result. The shown CMB_Name is kept in address for toSearchMap,
 * which opens a web search for it.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcMovedParser;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcMovedQuery;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

public class MovedQueryPage extends TcActivity {

	private String mCurCityID;
	private String mCurCityName;
	private String address;
	@ViewInject(id = R.id.moved_query_city)
	public TextView mQueryCity;
	@ViewInject(id = R.id.moved_query_vehicle)
	public TextView mQUeryVehicle;
	@ViewInject(id = R.id.moved_query_result)
	public View mQueryResult;
	@ViewInject(id = R.id.moved_query_emissions)
	public TextView mQueryEmissions;
	@ViewInject(id = R.id.moved_query_details)
	public TextView mQueryDetails;
	/**
	 * Closes the dialog for every reply; a parse failure arrives as a null obj and takes the
	 * no-result path.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeProgressDialog();
			if (msg.obj instanceof String)
				showToastInThread(msg.obj.toString());
			else if (msg.obj == null) {
				// No result leaves no earlier city's result on screen, nor its office to search.
				mQueryResult.setVisibility(View.GONE);
				address = null;
				showToastInThread("抱歉，暂无查询结果");
			} else {
				updateQueryResult((TcMovedQuery) msg.obj);
			}
		}
	};

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_moved_query_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("迁入标准查询");
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		mCurCityID = PreferencesUtils.getStringPreference(MovedQueryPage.this,
				"user_config", "select_city_id", "201");
		mCurCityName = PreferencesUtils.getStringPreference(MovedQueryPage.this,
				"user_config", "select_city_name", "北京");
		mQueryCity.setText(mCurCityName);
	}

	

	/**
	 * Does nothing before a result is shown or after a no-result reply cleared address; the name
	 * is URI-encoded into the search query.
	 */
	public void toSearchMap(View v) {
		if (!TextUtils.isEmpty(address)) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse("http://www.baidu.com/s?wd=" + Uri.encode(address));
			intent.setData(uri);
			startActivity(intent);
		}

	}

	public void toSelectModel(View v) {
		Intent toIntent = new Intent(MovedQueryPage.this, SelectCityPage.class);
		toIntent.putExtra("save_select_result", false);
		startActivityForResult(toIntent, TcConstant.SELECT_CITYS);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code, not the request code, so the city changes only when the
		// result code equals SELECT_CITYS; any other result keeps the current city.
		switch (resultCode) {
		case TcConstant.SELECT_CITYS:
			mCurCityName = data.getStringExtra("select_city_name");
			mCurCityID = data.getStringExtra("select_city_id");
			mQueryCity.setText(mCurCityName);
			break;

		}
	}

	public void toQuery(View v) {
		// The id starts from preferences with a default, so it can be empty only after a selection
		// returned an empty or missing id.
		if (TextUtils.isEmpty(mCurCityID)) {
			showToastInThread("请选择城市");
		} else {
			String params = "cid=" + mCurCityID;
			params = TcServerApi.getRequestUrl("http://server-b.example/App/AccessStandard.ashx", params);
			executeHttp(MovedQueryPage.this, params);
		}
	}

	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					msg.obj = new TcMovedParser().parse(t);
				} catch (Exception e) {
					msg.obj = null;
				}
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}

	private void updateQueryResult(TcMovedQuery mTcMovedQuery) {
		mQueryResult.setVisibility(View.VISIBLE);
		address = mTcMovedQuery.CMB_Name;
		// The name is shown underlined, and the same text is what toSearchMap searches for.
		mQUeryVehicle.setText(Html.fromHtml("<u>" + address + "</u>"));
		mQueryEmissions.setText(mTcMovedQuery.getExhaustStardard());

		// An empty details field shows a placeholder instead of a blank.
		if (TextUtils.isEmpty(mTcMovedQuery.StandardDetails)) {
			mQueryDetails.setText("暂无");
		} else {
			mQueryDetails.setText(mTcMovedQuery.StandardDetails);
		}
	}
}
