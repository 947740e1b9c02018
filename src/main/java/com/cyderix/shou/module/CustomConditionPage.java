/*
 * Shows the user's saved custom-message conditions in a list and lets them add, delete or
 * re-enable one. onResume requests the list. onTcSuccess and onTcFailure turn each reply into a
 * Message whose obj is a TcGroup of conditions, null, or a Boolean result, and mUIHandler acts on
 * that type on the UI thread. Delete and re-enable go through a confirm dialog that sends the
 * request through loadData. The pending item waits in tempDeleteCondition or tempConditionId until
 * the Boolean result arrives, and conditionCount tracks the list size to cap additions at five.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.common.view.TcTitleBar;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcConditionAdapter;
import com.cyderix.shou.common.parser.TcConditionParser;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcCondition;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定制消息条件列表.
 */
public class CustomConditionPage extends TcActivity {

	@ViewInject(id = R.id.custom_condition_list)
	public ListView mCustomConditionListView;

	@ViewInject(id = R.id.intent_car_no_data)
	public View mConditionNoData;

	@ViewInject(id = R.id.custom_condition_list_parent)
	public View mCustomConditionParent;

	private TcConditionAdapter mTcConditionAdapter;
	
	//定制条件的数目
	private int conditionCount = 0;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_custom_condition_page);
		TcTitleBar mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.clearRightView();
		View addIntent = mInflater.inflate(R.layout.add, null);
		addIntent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 添加新条件
				if(conditionCount>=5){
					showToastInThread("最多只能添加5个条件");
				}else{
					toActivity(AddConditionPage.class);
				}

			}
		});
		mTcTitleBar.addRightView(addIntent);
		mTcTitleBar.setTitleText("定制消息");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) (getResources()
				.getDimension(R.dimen.text_size_level5))));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from AddConditionPage or another page reloads the
		// list. This URL string is also what the callbacks compare to tell a list reply from a
		// delete or reset reply.
		loadData("http://api.example/api/BookCarSelfList", null);
	}
	
	
	private void loadData(String url, String bookid) {
		// The query always carries the user's EuId, and only the delete and reset endpoints add
		// bookid: for example userid=12&bookid=34, while the list request sends userid=12 alone.
		String requestUrl = "userid="
				+ ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
		if (url != "http://api.example/api/BookCarSelfList") {
			requestUrl += "&bookid=" + bookid;
		}
		requestUrl = TcServerApi.getRequestUrl(url, requestUrl);
		executeHttp(url, requestUrl);

	}

	@Override
	public void onTcStart(final Object source) {
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(final Object srcElement, final String t) {

		// Parsing runs on a worker thread and the result is passed to mUIHandler, so views are
		// only touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.obj = null;
				// List replies become a parsed TcGroup, or null if parsing throws. Any other reply
				// becomes a Boolean read from the Success field, false when the field is missing
				// or the JSON cannot be parsed.
				if (srcElement == "http://api.example/api/BookCarSelfList") {

					try {
						final TcGroup<TcCondition> mTcCondition = (TcGroup<TcCondition>) JSONVerify
								.comsume(new GroupParser<TcCondition>(
										new TcConditionParser()), t);
						msg.obj = mTcCondition;

					} catch (Exception e) {
						msg.obj = null;
					}

				} else {
					try {
						JSONObject jo = new JSONObject(t);
						boolean isSuccess = false;
						if (jo.has("Success")) {
							isSuccess = jo.getBoolean("Success");
						}
						msg.obj = Boolean.valueOf(isSuccess);
					} catch (JSONException e) {
						msg.obj = Boolean.FALSE;
					}
				}

				mUIHandler.sendMessage(msg);

			}
		}).start();

	}

	@Override
	public void onTcFailure(Object request,Throwable t, int errorNo,
			String strMsg) {
		Message msg = new Message();
		// 删除、重新启用失败时提示操作失败
		msg.obj = request == "http://api.example/api/BookCarSelfList" ? null : Boolean.FALSE;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * Item awaiting deletion. It is set when its delete button is tapped and cleared after any
	 * Boolean result or on cancel, so a result only removes the item it was confirmed for.
	 */
	private TcCondition tempDeleteCondition;

	private final Handler mUIHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			removeProgressDialog();
			// 成功或失败
			if (msg.obj instanceof Boolean) {
				if (((Boolean) msg.obj).booleanValue()) {
					showToastInThread("恭喜，操作成功");
					if (tempDeleteCondition != null) {
						mTcConditionAdapter.removeItem(tempDeleteCondition);
						conditionCount--;
					}
					if (!TextUtils.isEmpty(tempConditionId)) {
						mTcConditionAdapter.updateItem(tempConditionId);
					}

				} else {
					showToastInThread("抱歉，操作失败");
				}

				tempDeleteCondition = null;
				tempConditionId = null;
				// 条件为空时显示无数据
				if (mTcConditionAdapter.getCount() <= 0) {
					mConditionNoData.setVisibility(View.VISIBLE);
					mCustomConditionParent.setVisibility(View.GONE);
				}
			} else {
				// null comes from a failed or unparseable list load and hides both the list and
				// the no-data view.
				if (msg.obj == null) {
					mConditionNoData.setVisibility(View.GONE);
					mCustomConditionParent.setVisibility(View.GONE);

				} else {
					// 更新数据
					updateListData((TcGroup<TcCondition>) msg.obj);
				}

			}

		};
	};

	/**
	 * 刷新条件列表数据.
	 * 
	 * @param mTcConditions
	 *            条件列表数据实体类.
	 */
	private void updateListData(TcGroup<TcCondition> mTcConditions) {
		// A null or empty group shows the no-data view instead of the list and leaves
		// conditionCount unchanged.
		if (mTcConditions != null && !mTcConditions.isEmpty()) {
			mConditionNoData.setVisibility(View.GONE);
			mCustomConditionParent.setVisibility(View.VISIBLE);
			// The adapter is built once, on the first non-empty load, and reused; later loads only
			// replace its data.
			if (mTcConditionAdapter == null) {

				mTcConditionAdapter = new TcConditionAdapter(this,
						mItemClickListener);
				mCustomConditionListView.setAdapter(mTcConditionAdapter);

			}
			mTcConditionAdapter.setListDatas(mTcConditions);
			conditionCount = mTcConditions.size();
		} else {
			mConditionNoData.setVisibility(View.VISIBLE);
			mCustomConditionParent.setVisibility(View.GONE);
		}
	}

	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each clickable view in a row carries its TcCondition as the tag. The view id picks
			// the action, and any id other than delete or restart opens the matching cars.
			TcCondition item = (TcCondition) v.getTag();
			int vId = v.getId();
			if (vId == R.id.condition_item_delete) {
				// 删除该条定制消息
				tempDeleteCondition = item;
				CustomConditionPage.this.showAlert("是否删除该条件?", "删除后将不能恢复", true,item.EvNId);

			} else if (vId == R.id.condition_item_restart) {
				// 重新启用该定制
				tempConditionId = item.EvNId;
				CustomConditionPage.this.showAlert("是否重新启用该条定制?", "重启后有效期为7天", false,item.EvNId);
			} else {
				// 根据条件查找匹配的车源,
				if (item.NewCarCount <= 0) {
					CustomConditionPage.this.showToastInThread("抱歉，目前无车源满足此条件");
				} else {
					Intent toIntent = new Intent(CustomConditionPage.this,
							CustomConditionManagerPage.class);
					toIntent.putExtra("book_id", item.EvNId);
					CustomConditionPage.this.startActivity(toIntent);
				}
			}

		}
	};

	/**
	 * EvNId of the condition awaiting re-enable, set and cleared the same way as
	 * tempDeleteCondition.
	 */
	private String tempConditionId = null;

	/**
	 * Wraps the base dialog. The confirming listener sends BookCarDelete or BookCarReset for
	 * bookid, depending on isDelete. The other listener drops the pending item so that no later
	 * result acts on it. Both close the DIALOGCENTER dialog.
	 */
	private void showAlert(String title, String content, final boolean isDelete,
			final String bookid) {

		CustomConditionPage.this.showAlert(title, content,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isDelete) {
							loadData("http://api.example/api/BookCarDelete", bookid);
						} else {
							loadData("http://api.example/api/BookCarReset", bookid);
						}
						CustomConditionPage.this.removeDialog(TcConstant.DIALOGCENTER);

					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tempDeleteCondition = null;
						tempConditionId = null;
						CustomConditionPage.this.removeDialog(TcConstant.DIALOGCENTER);
					}
				});

	}

}
