/*
 * Screen where the user builds a car booking condition (city, brand, series, level, price, car
 * age, mileage) and submits it to the server. initLayout loads the saved city and can pre-fill
 * choices from static fields on TcApplication. btnClick opens picker pages or a shared list
 * dialog, and onActivityResult and the dialog listener record what was picked. loadData builds the
 * query and starts the request. onTcSuccess parses the reply on a worker thread and hands the
 * outcome to mUIHandler, which shows a toast and closes the page on success. A brand must be
 * chosen before a series, and changing the brand clears the series.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.view.TcTitleBar;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcCommonListDialogAdapter;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.common.util.URLEncoder;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcSeries;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加预约条件
 * 
 */
public class AddConditionPage extends TcActivity {
	
	/**----------------基本按钮并列，设置筛选需要的控件 -----*/
	@ViewInject(id = R.id.tc_filter_city) public TextView mFilterCity;
	@ViewInject(id = R.id.tc_filter_brand) public TextView mFilterBrand;
	@ViewInject(id = R.id.tc_filter_series) public TextView mFilterSeries;
	@ViewInject(id = R.id.tc_filter_level) public TextView mFilterLevel;
	@ViewInject(id = R.id.tc_filter_price) public TextView mFilterPrice;
	@ViewInject(id = R.id.tc_filter_car_age) public TextView mFilterCarAge;
	@ViewInject(id = R.id.tc_filter_mile) public TextView mFilterMile;
	
	/**
	 * Null means no brand is chosen; this blocks opening the series picker and blocks submission
	 * in loadData.
	 */
	private TcBrand mFilterSelectBrand;
	private TcSeries mFilterSelectSeries;
	/**
	 * Set by the list dialog, but loadData reads the labels on the TextViews, not these four
	 * strings.
	 */
	private String mFilterSelectLevel;
	private String mFilterSelectPrice;
	private String mFilterSelectAge;
	private String mFilterSelectMile;
	
	/**
	 * One inflated view is reused by every list dialog; initCommonDialog rebinds its title and
	 * adapter on each open.
	 */
	private View mPageDialog;
	
	/**
	 * Read from the "user_config" preferences in initLayout, with built-in defaults when nothing
	 * is saved; replaced by the city picker's result.
	 */
	private String mCurCityName;
	private String mCurCityID;
	
	/**
	 * Created on the main thread, so work posted from the parsing thread in onTcSuccess runs on
	 * the UI. A String is shown as a toast, true shows success and closes the page, and false
	 * shows failure; a null obj matches neither branch and shows nothing.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj instanceof String) {
				showToastInThread(msg.obj.toString());
			} else if (msg.obj instanceof Boolean) {
				if ((Boolean)msg.obj) {
					showToastInThread("保存成功");
					finish();
				} else {
					showToastInThread("保存失败");
				}
			}
		};
	};
	
	public void initLayout() {
		this.setTcContentView(R.layout.tc_add_condition_layout);
		
		TcTitleBar mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("添加条件");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int)getResources().getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		
		// Inflated once with no parent so it can be passed to showDialog repeatedly.
		mPageDialog = this.getLayoutInflater().inflate(R.layout.tc_common_list_dialog, null);
		mPageDialog.setBackgroundResource(R.drawable.bg_feedback);
		
		mCurCityID = PreferencesUtils.getStringPreference(this,"user_config","select_city_id","201");
		mCurCityName = PreferencesUtils.getStringPreference(this,"user_config","select_city_name","北京");
		mFilterCity.setText(mCurCityName);
		// Without the "user_filter_data" extra the page starts with the layout's default labels.
		boolean isUserFilterData = getIntent().getBooleanExtra("user_filter_data", false);
		initFilter(isUserFilterData);
	}
	
	
	
	/**
	 * Copies the selections held on TcApplication. A label changes only when the value is non-null
	 * or non-empty; otherwise the layout text stays.
	 */
	private void initFilter(boolean isUserFilterData) {
		if(isUserFilterData) {
			mFilterSelectBrand = TcApplication.mFilterSelectBrand;
			if(mFilterSelectBrand != null) {
				mFilterBrand.setText(mFilterSelectBrand.Name);
			}
			mFilterSelectSeries = TcApplication.mFilterSelectSeries;
			if(mFilterSelectSeries != null) {
				mFilterSeries.setText(mFilterSelectSeries.Value);
			}
			mFilterSelectLevel = TcApplication.mFilterSelectLevel;
			if(!TextUtils.isEmpty(mFilterSelectLevel)) {
				mFilterLevel.setText(mFilterSelectLevel);
			}
			mFilterSelectPrice = TcApplication.mFilterSelectPrice;
			if(!TextUtils.isEmpty(mFilterSelectPrice)) {
				mFilterPrice.setText(mFilterSelectPrice);
			}
			mFilterSelectAge = TcApplication.mFilterSelectAge;
			if(!TextUtils.isEmpty(mFilterSelectAge)) {
				mFilterCarAge.setText(mFilterSelectAge);
			}
			mFilterSelectMile = TcApplication.mFilterSelectMile;
			if(!TextUtils.isEmpty(mFilterSelectMile)) {
				mFilterMile.setText(mFilterSelectMile);
			}
		}
	}

	
	public void btnClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.tc_filter_city_parent:
			// 选择城市页面，不保存选择结果
			Intent toIntentCity = new Intent(this,SelectCityPage.class);
			// Tells the city page not to store the pick, so the saved city default stays
			// unchanged.
			toIntentCity.putExtra("save_select_result", false);
			startActivityForResult(toIntentCity, TcConstant.SELECT_CITYS);
			break;
		case R.id.tc_filter_brand_parent:
			toActivityForResult(SelectBrandPage.class, TcConstant.SELECT_BRAND);
			break;
		case R.id.tc_filter_series_parent:
			// The series picker needs a brand id, so without a brand it only shows a toast.
			if(mFilterSelectBrand == null) {
				showToastInThread("请先选择品牌");
				break;
			}
			Intent toIntent = new Intent(this,SelectSeriesPage.class);
			toIntent.putExtra("select_models_brandid", mFilterSelectBrand.Id);
			startActivityForResult(toIntent, TcConstant.SELECT_SERIES);
			break;
		case R.id.tc_filter_level_parent:
			// The target TextView is passed so the shared dialog knows which label and field to
			// update.
			initCommonDialog(v, "请选择级别", TcConstant.levelsList,mFilterLevel);
			break;
		case R.id.tc_filter_price_parent:
			initCommonDialog(v, "请选择价格", TcConstant.priceList,mFilterPrice);
			break;
		case R.id.tc_filter_car_age_parent:
			initCommonDialog(v, "请选择车龄", TcConstant.carAgeList,mFilterCarAge);
			break;
		case R.id.tc_filter_mile_parent:
			initCommonDialog(v, "请选择里程", TcConstant.milesList,mFilterMile);
			break;
		case R.id.tc_add_condition_ok:
			loadData();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Branches on resultCode, so each picker page must return one of these constants as its
		// result code.
		if(resultCode == TcConstant.SELECT_BRAND) {
			TcBrand mFilterSelectBrand = data.getParcelableExtra("select_models_brandid");
			if(mFilterSelectBrand != null) {
				mFilterBrand.setText(mFilterSelectBrand.Name);
				//如果品牌变化了，则重置系列的数据
				if(this.mFilterSelectBrand != null && !this.mFilterSelectBrand.Id.equals(mFilterSelectBrand.Id)) {
					mFilterSelectSeries = null;
					mFilterSeries.setText("必选");
				}
			} else {
				// A null result clears the brand and also clears the series that depended on it.
				mFilterBrand.setText("必选");
				this.mFilterSelectSeries = null;
				mFilterSeries.setText("必选");
				
			}
			// Must run after the comparison above, or the old and new brand would always match.
			this.mFilterSelectBrand = mFilterSelectBrand;
		} else if(resultCode == TcConstant.SELECT_SERIES) {
			mFilterSelectSeries = data.getParcelableExtra("select_models_seriesid");
			if(mFilterSelectSeries == null) {
				mFilterSeries.setText("必选");
			} else {
				mFilterSeries.setText(mFilterSelectSeries.Value);
			}
		} else if(resultCode == TcConstant.SELECT_CITYS) {
			mCurCityName = data.getStringExtra("select_city_name");
			mCurCityID = data.getStringExtra("select_city_id");
			mFilterCity.setText(mCurCityName);
		}
	}
	
	/**
	 * Fills the shared dialog with the given options and shows it; a tap writes the choice into
	 * the label and the matching field, then closes it.
	 */
	private void initCommonDialog(View v, String title,final List<String> content, final TextView mContextTextView) {
		TextView mTitle = (TextView)mPageDialog.findViewById(R.id.tc_common_list_dialog_title);
		mTitle.setText(title);
		//内边距
		mTitle.setPadding(10, 10, 10, 10);
		mTitle.setBackgroundColor(getResources().getColor(R.color.gray_light));
		ListView mListView = (ListView)mPageDialog.findViewById(R.id.tc_common_list_content);
		final TcCommonListDialogAdapter mTcCommonListDialogAdapter = new TcCommonListDialogAdapter(this);
		mTcCommonListDialogAdapter.setListDatas(content);
		mListView.setAdapter(mTcCommonListDialogAdapter);
		showDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER,mPageDialog);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				String temp = mTcCommonListDialogAdapter.getItem(position).toString();
				mContextTextView.setText(temp);
				// The label's view id decides which selection field receives the chosen text.
				int vId = mContextTextView.getId();
				switch (vId) {
				case R.id.tc_filter_level:
					mFilterSelectLevel = temp;
					break;
				case R.id.tc_filter_price:
					mFilterSelectPrice = temp;
					break;
				case R.id.tc_filter_car_age:
					mFilterSelectAge = temp;
					break;
				case R.id.tc_filter_mile:
					mFilterSelectMile = temp;
					break;

				default:
					break;
				}
				removeDialog(com.cyderix.common.utils.TcConstant.DIALOGCENTER);
			}
		});
	}
	
	//发送http请求，实行数据格式
	private void loadData() {
		// Starts with city and user id; each later parameter is appended only when its check
		// passes.
		String requestUrl = "cityId="+mCurCityID+"&userid="+((TcApplication)TcApplication.getInstance()).getUserInfo().EuId;
		//目前品牌是必选的
		if(mFilterSelectBrand != null) {
			requestUrl += "&MBrandId="+mFilterSelectBrand.Id;
			//系列为必选
			if(mFilterSelectSeries != null) {
				requestUrl += "&SeriadId="+mFilterSelectSeries.Key;
				//级别不限
				String tempLevel = mFilterLevel.getText().toString();
				// "不限" means no restriction, so the parameter is left out of the query.
				if(!tempLevel.equals("不限")) {
					requestUrl += "&Level="+URLEncoder.urlEncoder(tempLevel);
				}
				//价格不限
				String tempPrice = mFilterPrice.getText().toString();
				if(!tempPrice.equals("不限")) {
					// Price is sent as its position in priceList. If the label is the third entry,
					// the query gets "&Price=2"; text missing from the list gives -1.
					requestUrl += "&Price="+TcConstant.priceList.indexOf(tempPrice);
				}
				//车龄不限
				String tempAge = mFilterCarAge.getText().toString();
				if(!tempAge.equals("不限")) {
					requestUrl += "&Age="+TcConstant.carAgeList.indexOf(tempAge);
				}
				//里程不限
				String tempMiles = mFilterMile.getText().toString();
				if(!tempMiles.equals("不限")) {
					requestUrl+="&Driving="+TcConstant.milesList.indexOf(tempMiles);
				}
				// The endpoint and query are combined by TcServerApi, then executeHttp is called
				// with this page; onTcStart and onTcSuccess below are this page's overrides.
				requestUrl = TcServerApi.getRequestUrl("http://api.example/api/BookCarAdd", requestUrl);
				executeHttp(this, requestUrl);
				
			} else {
				showToastInThread("请选择车系");
			}
			
		} else {
			showToastInThread("请选择品牌");
		}
		
	}
	
	
	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog(getString(R.string.progressing));
		
	}
	
	
	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		// Parsing runs off the calling thread; toasts and finish reach the UI only through
		// mUIHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					JSONObject jo = new JSONObject(t);
					// A reply without "Success" counts as a failure.
					boolean isSuccess = false;
					if(jo.has("Success")) {
						isSuccess = jo.getBoolean("Success");
					}
					String message = null;
					if(jo.has("Message")) {
						message = jo.getString("Message");
					}
					// {"Success":true} sends Boolean true and closes the page;
					// {"Success":false,"Message":"x"} sends "x" as a toast.
					if(isSuccess) {
						msg.obj = isSuccess;
					} else {
						msg.obj = message;
					}
				} catch (AMarsException ae) {
					msg.obj = ae.getMessage();
					// In debug builds the error is also shown at once, so it appears twice.
					if(com.cyderix.common.utils.TcConstant.DEBUG) {
						showToastInThread(ae.getMessage());
					}
				} catch (JSONException je) {
					msg.obj = je.getMessage();
					if(com.cyderix.common.utils.TcConstant.DEBUG) {
						showToastInThread(je.getMessage());
					}
				}
				// Sent on every path, including parse errors.
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}
	
}
