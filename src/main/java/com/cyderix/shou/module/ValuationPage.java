/*
 * Lets the user pick a car model, a registration month and a mileage, then asks a remote service
 * for a valuation. The model picker returns ids through onActivityResult, and toQuery checks the
 * inputs and sends the request. The response is parsed on a worker thread and handed to mUIHandler
 * on the main thread. There it opens the result page and appends the result to a history of up to
 * three entries, stored as JSON in preferences. onResume reloads that history into up to three
 * tappable rows that reopen earlier results.
 */
package com.cyderix.shou.module;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcValuationResultParser;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcValuationResult;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ValuationPage extends TcActivity {

	@ViewInject(id = R.id.valuation_model_history)
	public View mValuationModelHistory;
	@ViewInject(id = R.id.valuation_model_history1)
	public TextView mValuationModelHistory1;
	@ViewInject(id = R.id.valuation_model_history2)
	public TextView mValuationModelHistory2;
	@ViewInject(id = R.id.valuation_model_history3)
	public TextView mValuationModelHistory3;
	@ViewInject(id = R.id.valuation_model_name)
	public TextView mValuationModelName;
	@ViewInject(id = R.id.valuation_model_time)
	public TextView mValuationModelTime;
	@ViewInject(id = R.id.valuation_model_mile)
	public EditText mValuationModelMile;

	private String serialId;
	private String mbID;
	private String carID;

	private String kilometerString;
	private String carOnTheYear;
	private String carBrandName;
	private Gson mGson;

	/**
	 * Each history row carries its stored TcValuationResult as its tag, set in onResume. A tap
	 * reopens the result page with it. The empty price extra makes the result page hide its
	 * source-price block.
	 */
	private final View.OnClickListener onHistoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// to result page
			TcValuationResult temp = (TcValuationResult) v.getTag();
			Intent intent = new Intent(ValuationPage.this,
					ValuationResultPage.class);
			intent.putExtra("valuation_models", temp);
			intent.putExtra("valuation_models_price", "");
			startActivity(intent);
		}
	};

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_valuation_page);
		mGson = new Gson();

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("估价计算器");
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
	}

	/**
	 * Oldest entry sits at index 0 and new results are appended. The list is read in onResume and
	 * changed in mUIHandler.
	 */
	private List<TcValuationResult> historyValuations;

	@Override
	protected void onResume() {
		super.onResume();
		// get history
		mValuationModelHistory.setVisibility(View.GONE);
		((View) mValuationModelHistory1.getParent())
				.setVisibility(View.GONE);
		((View) mValuationModelHistory2.getParent())
				.setVisibility(View.GONE);
		((View) mValuationModelHistory3.getParent())
				.setVisibility(View.GONE);

		// All history rows are hidden first, so a shorter or missing stored list leaves no rows
		// from an earlier resume on screen.
		String history = PreferencesUtils.getStringPreference(this,
				"user_config", "valuation_history", "");
		// An empty preference means nothing has been saved yet, and Gson is not called.
		if (!TextUtils.isEmpty(history)) {
			historyValuations = mGson.fromJson(history,
					new TypeToken<List<TcValuationResult>>() {
					}.getType());
			if (historyValuations != null && !historyValuations.isEmpty()) {
				mValuationModelHistory.setVisibility(View.VISIBLE);
				// Slots are filled in reverse, so the newest entry takes the first row. For a
				// stored list [A, B, C], history1 shows C, history2 shows B and history3 shows A.
				// Indices above 2 fall to default and are not shown.
				for (int i = historyValuations.size() - 1; i >= 0; i--) {
					TcValuationResult temp = historyValuations.get(i);
					switch (i) {
					case 0:
						((View) mValuationModelHistory3.getParent())
								.setVisibility(View.VISIBLE);
						mValuationModelHistory3.setTag(temp);
						mValuationModelHistory3.setText(temp.getCarBrandName());
						mValuationModelHistory3
								.setOnClickListener(onHistoryClickListener);
						break;
					case 1:
						((View) mValuationModelHistory2.getParent())
								.setVisibility(View.VISIBLE);
						mValuationModelHistory2.setTag(temp);
						mValuationModelHistory2.setText(temp.getCarBrandName());
						mValuationModelHistory2
								.setOnClickListener(onHistoryClickListener);
						break;
					case 2:
						((View) mValuationModelHistory1.getParent())
								.setVisibility(View.VISIBLE);
						mValuationModelHistory1.setTag(temp);
						mValuationModelHistory1.setText(temp.getCarBrandName());
						mValuationModelHistory1
								.setOnClickListener(onHistoryClickListener);
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mUIHandler checks mGson before navigating and saving, so clearing it here stops that
		// work once the page is destroyed.
		if (mGson != null) {
			mGson = null;
		}
	}

	public void toSelectTime(View v) {
		// The dialog opens on today's date, but only the year and month of the pick are kept.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, so it is raised by one and padded to two digits. A
				// March pick arrives as 2, gives "03", and yields the text year + "-03", which is
				// the yyyy-MM form toQuery parses.
				String s = monthOfYear + 1 > 9 ? String.valueOf(monthOfYear + 1)
						: "0" + (monthOfYear + 1);
				String date = new StringBuilder().append(year).append("-")
						.append(s).toString();
				mValuationModelTime.setText(date);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void toSelectModel(View v) {
		// The chosen model comes back through onActivityResult, keyed on the result code.
		toActivityForResult(SelectModelsPage.class, TcConstant.SELECT_MODELS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This matches on resultCode, not requestCode. Missing ids fall back to "0". An empty
		// model name resets all three ids and clears the name field, so toQuery then refuses to
		// run.
		if (resultCode == TcConstant.SELECT_MODELS) {
			mbID = data.getStringExtra("select_models_brandid");
			if (TextUtils.isEmpty(mbID)) {
				mbID = "0";
			}
			serialId = data.getStringExtra("select_models_seriesid");
			if (TextUtils.isEmpty(serialId)) {
				serialId = "0";
			}
			carID = data.getStringExtra("select_models_modelsid");
			if (TextUtils.isEmpty(carID)) {
				carID = "0";
			}
			String modelName = data.getStringExtra("select_models_name");
			if (!TextUtils.isEmpty(modelName)) {
				mValuationModelName.setText(modelName);
			} else {
				mbID = "0";
				serialId = "0";
				carID = "0";
				mValuationModelName.setText("");
			}
		}
	}

	public void toQuery(View v) {
		// get valuation
		kilometerString = mValuationModelMile.getText().toString();
		carOnTheYear = mValuationModelTime.getText().toString();
		carBrandName = mValuationModelName.getText().toString();
		// Checks run in order: model, date, date in the past, mileage. Each failure shows a toast
		// and returns before any request is built.
		if (TextUtils.isEmpty(carBrandName)) {
			showToastInThread("请选择车型");
			return;
		}
		if (TextUtils.isEmpty(carOnTheYear)) {
			showToastInThread("请选择上牌日期");
			return;
		}
		// 判断时间是否在当前时间之前
		try {

			// Parsing "yyyy-MM" gives the first day of that month, so the current month passes the
			// before-now test and a later month fails. A parse error returns with no toast.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
			Date d = sdf.parse(carOnTheYear);
			Date nowdate = new Date();
			boolean flag = (d.before(nowdate));
			if (!flag) {
				showToastInThread("请选择正确的上牌日期");
				return;
			}

		} catch (Exception e) {
			return;
		}

		if (TextUtils.isEmpty(kilometerString)) {
			showToastInThread("请输入行驶里程");
			return;
		}

		// Of the picker's ids only carID is sent; the b and s values stay empty. y carries the
		// month text and m the mileage.
		String requestUrl = "b=" + "" + "&s=" + "" + "&v=4.2" + "&y="
				+ carOnTheYear + "&c=" + carID + "&m=" + kilometerString;
		requestUrl = TcServerApi.getRequestUrl(
				"http://api.example/app/NewEvaluatePrice.ashx", requestUrl);
		executeHttp("http://api.example/app/NewEvaluatePrice.ashx", requestUrl);
	}

	@Override
	public void onTcStart(Object srcElement) {
		// The dialog is removed in mUIHandler, whatever the outcome.
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		// msg.obj encodes the outcome for mUIHandler. A String is a server message to show, null
		// is the generic failure, and a TcValuationResult is a success.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				try {
					TcValuationResult temp = new TcValuationResultParser()
							.parse(t);
					if (temp.Result != 1) {
						msg.obj = temp.Message;
					} else {
						msg.obj = temp;
					}
					// This check runs after the Result branch and overrides it. Whenever Message is
					// empty or getDouble cannot read it (it keeps plain text as it is), obj becomes
					// null and the generic failure toast is shown.
					if (TextUtils.isEmpty(StringUtils.getDouble(temp.Message))) {
						msg.obj = null;
					}
				} catch (Exception e) {
					msg.obj = null;
				}
				// A message is sent even after a parse exception, so the progress dialog is always
				// removed.
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}

	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeProgressDialog();
			if (msg.obj instanceof String) {
				showToastInThread(msg.obj.toString());
			} else if (msg.obj == null) {
				showToastInThread("抱歉,估价失败,淘车暂无该车源估价");
			} else if (mGson != null) {
				// to result page, unless the page was left (onDestroy dropped mGson) while the
				// answer was parsed
				TcValuationResult temp = (TcValuationResult) msg.obj;
				// Copies the user's inputs into the result, so the result page and later history
				// rows can show model, mileage and date.
				temp.setKilometerString(kilometerString);
				temp.setCarBrandName(carBrandName);
				temp.setCarOnTheYear(carOnTheYear);
				Intent intent = new Intent(ValuationPage.this,
						ValuationResultPage.class);
				intent.putExtra("valuation_models", temp);
				intent.putExtra("valuation_models_price", "");
				startActivity(intent);
				if (historyValuations == null) {
					historyValuations = new ArrayList<TcValuationResult>();
				}
				// Once three entries are held, the oldest is dropped first. For example [A, B, C]
				// plus D becomes [B, C, D].
				if (historyValuations.size() == 3) {
					historyValuations.remove(0);
				}
				historyValuations.add(temp);
				// The whole list is written back over the old preference value, and onResume shows
				// it when the user returns.
				String result = mGson.toJson(historyValuations);
				PreferencesUtils.setStringPreferences(ValuationPage.this,
						"user_config", "valuation_history", result);
			}
		}
	};
}
