/*
 * Runs a screen for publishing a wanted-car request: the user picks a brand, a series and an
 * optional model through SelectModelsPage, picks delivery cities through SelectCityPage, and
 * enters contact, phone and an optional description. Each picker's answer comes back through
 * onActivityResult, which updates the ID fields or the postArea list; updatePostAreaGroup then
 * redraws the three city slots from that list. Contact and phone are saved to preferences on pause
 * and after a submit, and restored on resume. toSumbit validates the fields and posts them with
 * executeHttp. The reply reaches onTcSuccess, which parses the JSON on a worker thread and passes
 * the outcome to mUIHandler, which shows a message and closes the page on success.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.http.AjaxParams;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static com.cyderix.shou.common.util.TcConstant.END_SELECT_BRAND;
import static com.cyderix.shou.common.util.TcConstant.END_SELECT_MODEL;
import static com.cyderix.shou.common.util.TcConstant.END_SELECT_SERIES;
import static com.cyderix.shou.common.util.TcConstant.SELECT_CITYS;

public class PublishSeekCarPage extends TcActivity {

	@ViewInject(id = R.id.publish_seek_car_brand)
	public TextView seekCarBrand;

	@ViewInject(id = R.id.publish_seek_car_series)
	public TextView seekCarSeries;

	@ViewInject(id = R.id.publish_seek_car_model)
	public TextView seekCarModel;

	/**
	 * Screen size is read once, when the class loads, and used to make the city popup cover the
	 * whole screen.
	 */
	private static final int tempW = TcApplication.getInstance().getScreenWidth();
	private static final int tempH = TcApplication.getInstance().getScreenHeight();
	/**
	 * A new popup is built on each tap of a filled city slot, and any earlier one is dismissed
	 * first.
	 */
	private PopupWindow mCarCityPopupWindow;

	/** 投放区域 */
	@ViewInject(id = R.id.publish_seek_car_city1)
	public TextView seekCarCity1;
	@ViewInject(id = R.id.publish_seek_car_city2)
	public TextView seekCarCity2;
	@ViewInject(id = R.id.publish_seek_car_city3)
	public TextView seekCarCity3;

	/**
	 * The city entry that the next SELECT_CITYS result should fill: null means append a new entry,
	 * while an existing entry means overwrite that entry in place.
	 */
	private TempPostArea curPostArea;
	/**
	 * Created on the first accepted city. List order decides which slot shows each city: index 0
	 * goes to slot 1, and so on.
	 */
	private ArrayList<TempPostArea> postArea;

	@ViewInject(id = R.id.publish_seek_car_descript)
	public EditText seekCarDescript;

	@ViewInject(id = R.id.publish_seek_car_contact)
	public EditText mCarContact;
	@ViewInject(id = R.id.publish_seek_car_phone)
	public EditText mCarPhone;

	/** 品牌、车系、车型ID。 */
	private String mbID, mSerialID, mCarID;

	/**
	 * Ends with updatePostAreaGroup so that, before any city is chosen, only the first slot is
	 * visible and blank.
	 */
	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_publish_seek_car_page);

		mTcTitleBar = getTitleBar();

		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("发布急求");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) this.getResources().getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		updatePostAreaGroup();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 恢复联系人、手机信息
		String tempLinMan = PreferencesUtils.getStringPreference(this, "user_config", "public_linman", "");
		// A stored value is applied only when it is non-empty, so a blank preference never wipes
		// text already in the field.
		if (!TextUtils.isEmpty(tempLinMan)) {
			mCarContact.setText(tempLinMan);
		}
		String tempPhone = PreferencesUtils.getStringPreference(this, "user_config", "public_phone", "");
		if (!TextUtils.isEmpty(tempPhone)) {
			mCarPhone.setText(tempPhone);
		}
	}

	@Override
	protected void onPause() {
		// Saves the current text even when it is empty, so clearing a field also clears the stored
		// value.
		super.onPause();

		// 记录联系人、手机信息
		PreferencesUtils.setStringPreferences(this, "user_config", "public_linman", mCarContact.getText().toString());
		PreferencesUtils.setStringPreferences(this, "user_config", "public_phone", mCarPhone.getText().toString());
	}

	/** 发布急求信息。 */
	public void toSumbit(View v) {
		// 检测合法信息
		// 1. 车源基本信息:品牌、车系。
		// 2. 联系方式：联系人、手机信息
		// 1) 联系人。
		// 2) 手机信息。
		// "0" is what a cleared brand or series leaves.
		if (TextUtils.isEmpty(mbID) || mbID.equals("0")) {
			// Checks run in order, and only the first failure is shown. Brand and series must be
			// real IDs, contact and phone must not be blank or the "请选择" placeholder, and at least
			// one city is required.
			showToastInThread("车辆品牌不能为空!");
		} else if (TextUtils.isEmpty(mSerialID) || mSerialID.equals("0")) {
			showToastInThread("车辆车系不能为空!");
		} else if (isEmpty(mCarContact)) {
			showToastInThread("联系人不能为空！");
		} else if (isEmpty(mCarPhone)) {
			showToastInThread("手机号不能为空！");
		} else if (null == postArea || postArea.isEmpty()) {
			showToastInThread("至少选择一个投放区域！");
		} else if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {

			String evuId = "0";
			if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
				evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
			}

			AjaxParams params = new AjaxParams();
			params.put("memberId", evuId);
			params.put("mBrandId", mbID);
			params.put("seriesId", mSerialID);
			// The model is optional. A cleared model leaves "0", which is non-empty and so is
			// still sent.
			if (!TextUtils.isEmpty(mCarID)) {
				params.put("carTypeId", mCarID);
			}
			params.put("linkMan", mCarContact.getText().toString());
			params.put("mobile", mCarPhone.getText().toString());

			// City IDs are joined with commas in list order; for example, entries with IDs 10 and
			// 25 give "10,25".
			StringBuffer sBuffer = new StringBuffer();
			for (TempPostArea item : postArea) {
				if (sBuffer.length() > 0) {
					sBuffer.append(",");
				}
				sBuffer.append(item.cityID);
			}
			params.put("postArea", sBuffer.toString());
			// The description is sent only when it is neither blank nor the placeholder text.
			if (!isEmpty(seekCarDescript)) {
				params.put("description", seekCarDescript.getText().toString());
			}

			String requestUrl = TcServerApi.getRequestUrl("http://app.example/api/AddBuyItem", "");

			// This activity is the callback, so the reply arrives at onTcStart, then onTcSuccess
			// or onTcFailure.
			executeHttp(this, true, requestUrl, params);

			// 记录联系人、手机信息
			PreferencesUtils.setStringPreferences(this, "user_config", "public_linman", mCarContact.getText().toString());
			PreferencesUtils.setStringPreferences(this, "user_config", "public_phone", mCarPhone.getText().toString());

		} else {
			// Without a logged-in user, nothing is sent and the login page opens instead.
			toActivity(LoginPage.class);
		}
	}

	/**
	 * Counts the placeholder "请选择" as empty as well as blank text.
	 */
	private boolean isEmpty(TextView mTextView) {
		String text = mTextView.getText().toString();
		return TextUtils.isEmpty(text) || text.equals("请选择");
	}

	/**
	 * Has no equals override, so indexOf and remove match the same instance, not equal contents.
	 */
	private class TempPostArea {
		String cityName;
		String cityID;
	};

	/**
	 * textView is the slot that was tapped. Both replace and delete find its entry by matching the
	 * slot's visible text against the stored city names.
	 */
	private void initCarCityPopupWindows(final View textView) {
		if (mCarCityPopupWindow != null) {
			if (mCarCityPopupWindow.isShowing())
				mCarCityPopupWindow.dismiss();
			mCarCityPopupWindow = null;
		}

		mCarCityPopupWindow = new PopupWindow(this);
		// 去掉点击阴影
		mCarCityPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		mCarCityPopupWindow.setWidth(tempW);
		mCarCityPopupWindow.setHeight(tempH);
		mCarCityPopupWindow.setOutsideTouchable(true);
		mCarCityPopupWindow.setFocusable(true);
		mCarCityPopupWindow.setAnimationStyle(R.style.AnimBottom);
		View seekSaleDialog = mInflater.inflate(R.layout.tc_seek_sale_dialog_layout, null);
		mCarCityPopupWindow.setContentView(seekSaleDialog);
		mCarCityPopupWindow.showAtLocation(findViewById(R.id.publish_seek_car_root), Gravity.BOTTOM, 0, 0);

		seekSaleDialog.findViewById(R.id.seek_sale_dialog_replace).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = ((TextView) textView).getText().toString();
				// Keeps the matching entry so the city picker's result overwrites it instead of
				// adding a new one.
				curPostArea = getThePostArea(name);

				Intent toIntent = new Intent(PublishSeekCarPage.this, SelectCityPage.class);
				toIntent.putExtra("save_select_result", false);
				startActivityForResult(toIntent, SELECT_CITYS);

				mCarCityPopupWindow.dismiss();
			}
		});
		seekSaleDialog.findViewById(R.id.seek_sale_dialog_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = ((TextView) textView).getText().toString();
				updatePostItems(name);

				mCarCityPopupWindow.dismiss();
			}
		});
		seekSaleDialog.findViewById(R.id.seek_sale_dialog_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCarCityPopupWindow.dismiss();
			}
		});
	}

	/** 车辆投放地址。 */
	public void toSelectCity(View v) {
		// Cleared so that a pick made from an empty slot is appended rather than treated as a
		// replacement.
		curPostArea = null;
		final String curContent = ((TextView) v).getText().toString();
		// A blank slot adds a city directly, while a filled slot first offers replace, delete or
		// cancel.
		if (TextUtils.isEmpty(curContent)) {// 新增
			Intent toIntent = new Intent(PublishSeekCarPage.this, SelectCityPage.class);
			toIntent.putExtra("save_select_result", false);
			startActivityForResult(toIntent, SELECT_CITYS);
		} else {// 替换或删除
			initCarCityPopupWindows(v);
		}
	}

	/** 选择车辆品牌。 */
	public void toSelectBrand(View v) {
		toModelPage(END_SELECT_BRAND);
	}

	/** 选择车辆车系。 */
	public void toSelectSeries(View v) {
		if (TextUtils.isEmpty(mbID)) {
			showToastInThread("请先选择品牌");
		} else {
			toModelPage(END_SELECT_SERIES);
		}
	}

	/** 选择车辆车型。 */
	public void toSelectModel(View v) {
		if (TextUtils.isEmpty(mbID)) {
			showToastInThread("请先选择品牌");
		} else if (TextUtils.isEmpty(mSerialID)) {
			showToastInThread("请先选择车系");
		} else {
			toModelPage(END_SELECT_MODEL);
		}
	}

	/**
	 * endValue is used both as the request code and as the picker's end type. A series pick needs
	 * the brand ID, and a model pick needs the series ID.
	 */
	private void toModelPage(int endValue) {
		Intent toIntent = new Intent(PublishSeekCarPage.this, SelectModelsPage.class);
		toIntent.putExtra("end_select_type", endValue);
		if (endValue == END_SELECT_SERIES) {
			toIntent.putExtra("select_models_brandid", mbID);
		} else if (endValue == END_SELECT_MODEL) {
			toIntent.putExtra("select_models_seriesid", mSerialID);
		}
		startActivityForResult(toIntent, endValue);
	}

	/** 选择结果按 resultCode 区分：品牌、车系、车型或投放城市。 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker reports which kind of item was chosen through the result code, so requestCode
		// is not consulted.
		switch (resultCode) {
		case END_SELECT_BRAND: {
			String mbID = data.getStringExtra("select_models_brandid");
			String brandName = data.getStringExtra("select_models_brandname");
			String oldBrandID = this.mbID;
			if (TextUtils.isEmpty(mbID)) {
				this.mbID = "0";
				seekCarBrand.setText("");
			} else {
				seekCarBrand.setText(brandName);
				this.mbID = mbID;
			}

			// Series and model are kept on the first brand pick, or when the same real brand is
			// picked again. Any other change clears them to "0" and blanks them. For example, old
			// "12" with new "12" keeps them; new "15", or an empty result (stored as "0"), clears
			// them.
			if (TextUtils.isEmpty(oldBrandID) || !this.mbID.equals("0") && this.mbID.equals(oldBrandID)) {
				break;
			}
			this.mSerialID = "0";
			seekCarSeries.setText("");
			mCarID = "0";
			seekCarModel.setText("");
			break;
		}

		case END_SELECT_SERIES: {
			String mSerialID = data.getStringExtra("select_models_seriesid");
			String seriesName = data.getStringExtra("select_models_seriesname");
			String oldSeriesID = this.mSerialID;
			if (TextUtils.isEmpty(mSerialID)) {
				this.mSerialID = "0";
				seekCarSeries.setText("");
			} else {
				seekCarSeries.setText(seriesName);
				this.mSerialID = mSerialID;
			}

			// Follows the same rule as the brand case, one level down: changing or clearing the
			// series clears the model.
			if (TextUtils.isEmpty(oldSeriesID) || !this.mSerialID.equals("0") && this.mSerialID.equals(oldSeriesID)) {
				break;
			}
			mCarID = "0";
			seekCarModel.setText("");
			break;
		}

		case END_SELECT_MODEL: {
			// Nothing depends on the model, so only the model field itself is updated.
			mCarID = data.getStringExtra("select_models_modelsid");
			String modelName = data.getStringExtra("select_models_modelsname");
			if (TextUtils.isEmpty(mCarID)) {
				mCarID = "0";
				seekCarModel.setText("");
			} else {
				seekCarModel.setText(modelName);
			}
			break;
		}
		case SELECT_CITYS: {
			String mCurCityName = data.getStringExtra("select_city_name");
			String mCurCityID = data.getStringExtra("select_city_id");

			// A result is used only when both the city name and the city ID are present.
			if (!TextUtils.isEmpty(mCurCityName) && !TextUtils.isEmpty(mCurCityID)) {
				if (null == curPostArea) {
					curPostArea = new TempPostArea();
				}

				// A city whose name is already listed is ignored entirely, so replacing an entry
				// with a city that is already chosen leaves the list unchanged.
				if (null == getThePostArea(mCurCityName)) {
					curPostArea.cityID = mCurCityID;
					curPostArea.cityName = mCurCityName;

					if (postArea == null) {
						postArea = new ArrayList<TempPostArea>();
					}
					// A replaced entry is already in the list, since indexOf matches by identity,
					// and so is not added twice; a new entry is appended.
					if (postArea.indexOf(curPostArea) == -1) {
						postArea.add(curPostArea);
					}
					updatePostAreaGroup();
				}
			}
			break;
		}
		}
	}

	/**
	 * Blanks and hides all three slots, then shows the filled ones in list order plus one blank
	 * slot after them for adding. For example, one city shows slot 1 with its name and a blank
	 * slot 2, and hides slot 3. With three cities, no blank slot is shown.
	 */
	private void updatePostAreaGroup() {
		seekCarCity1.setVisibility(View.INVISIBLE);
		seekCarCity1.setText("");
		seekCarCity2.setVisibility(View.INVISIBLE);
		seekCarCity2.setText("");
		seekCarCity3.setVisibility(View.INVISIBLE);
		seekCarCity3.setText("");

		int postSize = 0;
		if (null != postArea && !postArea.isEmpty()) {
			postSize = postArea.size();
		}

		if (postSize == 0) {
			seekCarCity1.setVisibility(View.VISIBLE);
			seekCarCity1.setText("");
		} else if (postSize == 1) {
			TempPostArea temp = postArea.get(0);
			seekCarCity1.setVisibility(View.VISIBLE);
			seekCarCity1.setText(temp.cityName);
			seekCarCity2.setVisibility(View.VISIBLE);
		} else if (postSize == 2) {
			TempPostArea temp = postArea.get(0);
			seekCarCity1.setVisibility(View.VISIBLE);
			seekCarCity1.setText(temp.cityName);

			temp = postArea.get(1);
			seekCarCity2.setVisibility(View.VISIBLE);
			seekCarCity2.setText(temp.cityName);

			seekCarCity3.setVisibility(View.VISIBLE);
		} else if (postSize == 3) {
			TempPostArea temp = postArea.get(0);
			seekCarCity1.setVisibility(View.VISIBLE);
			seekCarCity1.setText(temp.cityName);

			temp = postArea.get(1);
			seekCarCity2.setVisibility(View.VISIBLE);
			seekCarCity2.setText(temp.cityName);

			temp = postArea.get(2);
			seekCarCity3.setVisibility(View.VISIBLE);
			seekCarCity3.setText(temp.cityName);
		}
	}

	/**
	 * Returns the first entry with this exact name, or null when the list is missing or empty.
	 */
	private TempPostArea getThePostArea(String cityName) {
		if (null != postArea && !postArea.isEmpty()) {
			for (TempPostArea temp : postArea) {
				if (temp.cityName.equals(cityName)) {
					return temp;
				}
			}
		}
		return null;
	}

	private void updatePostItems(String cityName) {
		if (null != postArea && !postArea.isEmpty()) {
			for (TempPostArea temp : postArea) {
				if (temp.cityName.equals(cityName)) {
					// The break is required: continuing a for-each loop over an ArrayList after
					// removing from it would throw ConcurrentModificationException.
					postArea.remove(temp);
					break;
				}
			}
			updatePostAreaGroup();
		}
	}

	/**
	 * Stays as the default success text unless the reply has a "Message" field. It is written on
	 * the worker thread and read in mUIHandler.
	 */
	private String curMessage = "操作成功";

	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog("正在上传，请稍后...");
	}

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		// Parsing runs off the UI thread. The result always reaches mUIHandler, which closes the
		// progress dialog.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				// Left null if parsing throws, so the handler then only closes the dialog.
				msg.obj = null;

				JSONObject jo;
				try {
					jo = new JSONObject(t);
					boolean isSuccess = false;
					if (jo.has("Success")) {
						isSuccess = jo.getBoolean("Success");
					}
					if (jo.has("Message")) {
						curMessage = jo.getString("Message");
					}
					// A reply without a "Success" field counts as failure.
					msg.obj = isSuccess;
				} catch (AMarsException ae) {
					if (TcConstant.DEBUG) {
						showToastInThread(ae.getMessage());
					}
				} catch (JSONException je) {
					if (TcConstant.DEBUG) {
						showToastInThread(je.getMessage());
					}
				}
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onTcFailure(Object srcElement, Throwable t, int errorNo, String strMsg) {
		// Closes the progress dialog opened by onTcStart before showing the error text.
		removeProgressDialog();
		showToastInThread(strMsg);
	}

	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Boolean) {
				Boolean flag = (Boolean) msg.obj;
				if (flag) {
					showToastInThread(curMessage);
					// Result code 1 tells the calling activity that the request was published.
					setResult(1);
					finish();
				} else {
					showToastInThread(curMessage);
				}
			} else if (msg.obj instanceof String) {
				showToastInThread(msg.obj.toString());
			}

			// Runs for every message, so the progress dialog closes whatever the outcome.
			removeProgressDialog();
		}
	};
}
