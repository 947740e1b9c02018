/*
 * Abstract base screen that runs HTTP tasks and routes their lifecycle events to overridable onTc*
 * hooks. It also adds shared helpers for progress dialogs, pop-ups, alerts, the soft keyboard,
 * navigation and Umeng update checks. executeHttp builds a Task owned by this activity, adds it to
 * a queue and runs it; the Task reports back through handleTask, which calls the hooks and removes
 * the progress dialog once the task succeeds, fails or is canceled. onDestroy cancels every queued
 * task silently. Subclasses must implement initLayout, which onCreate calls after hiding the
 * keyboard.
 */
package com.cyderix.shou.global;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.common.MarsActivity;
import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.http.AjaxParams;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.common.utils.TcViewUtil;
import com.cyderix.shou.R;
import com.cyderix.shou.common.base.IBroadcastReceiver;
import com.cyderix.shou.common.render.view.MCommonDialogView;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.module.PublishSaleCarPage;
import com.cyderix.shou.module.PublishSeekCarPage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class TcActivity extends MarsActivity implements
		IEventHandler, IBroadcastReceiver {

	/**
	 * 任务队列
	 */
	private List<Task> mTaskQueue = null;

	/**
	 * Called once from onCreate, after super.onCreate and after the soft keyboard has been set to
	 * stay hidden.
	 */
	public abstract void initLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing null takes the window-mode branch of hideInputMethod, so the keyboard stays
		// hidden when the screen opens instead of being hidden from one view.
		hideInputMethod(null);
		initLayout();
	}

	/**
	 * No-op default for IBroadcastReceiver; subclasses override it to react to broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}

	/**
	 * Shorthand for a GET request with no parameters.
	 */
	public void executeHttp(Object srcElement, String taskUrl) {
		this.executeHttp(srcElement, false, taskUrl);
	}

	public void executeHttp(Object srcElement, boolean isPost, String taskUrl) {
		this.executeHttp(srcElement, isPost, taskUrl, null);
	}

	/**
	 * When the network is unavailable no task is created: the progress dialog is removed and
	 * onTcFailure receives error number -1 and a fixed message, so callers go through the same
	 * path as a failed request.
	 */
	public void executeHttp(Object srcElement, boolean isPost, String taskUrl,
			AjaxParams mParams) {
		if (TcApplication.isNetworkAvailable(this)) {
			Task mTask = new Task(srcElement, taskUrl, mParams);
			mTask.setOwner(this);
			// The type is passed as the string "post" or "get", chosen from isPost.
			mTask.setType(isPost ? "post" : "get");

			if (mTaskQueue == null) {
				mTaskQueue = new ArrayList<Task>();
			}
			mTaskQueue.add(mTask);
			mTask.execute();
		} else {
			this.removeProgressDialog();
			onTcFailure(srcElement, null, -1, "您的设备未能连接网络,请稍候重试...");
		}
	}

	/**
	 * Cancels each task that is not already canceled, passing needNotice on, then drops the queue
	 * so the next executeHttp starts a fresh list. With an empty or absent queue it only shows a
	 * toast, and only when needNotice is true.
	 */
	public void cancelAllTask(boolean needNotice) {
		if (mTaskQueue != null && !mTaskQueue.isEmpty()) {
			for (Task mTask : mTaskQueue) {
				if (!mTask.isCanceled()) {
					mTask.cancel(needNotice);
				}
			}

			mTaskQueue.clear();
			mTaskQueue = null;
		} else {
			if (needNotice) {
				this.showToastInThread("调用了 取消操作,但是任务目前为空...");
			}
		}
	}

	@Override
	public void handleTask(Task task, int operation) {
		// OP_TOKEN is handled exactly like OP_SUCCESS. The dialog is removed after success,
		// failure and cancel but not on start or progress, so a dialog shown by the caller stays
		// up while the request runs.
		switch (operation) {
		case IEvent.OP_START:
			onTcStart(task.getSrcElement());
			break;
		case IEvent.OP_ING:
			onTcLoading(task.getSrcElement(), task.getCount(),
					task.getCurrent());
			break;
		case IEvent.OP_SUCCESS:
		case IEvent.OP_TOKEN:
			onTcSuccess(task.getSrcElement(), task.getResponseResult()
					.toString());
			// Removed after onTcSuccess, so the hook runs while the dialog is still showing.
			this.removeProgressDialog();
			break;
		case IEvent.OP_FAIL:
			onTcFailure(task.getSrcElement(), task.getThrowable(),
					task.getErrorNo(), task.getStrMsg());
			this.removeProgressDialog();
			break;
		case IEvent.OP_CANCEL:
			onTcCancel(task.getSrcElement());
			this.removeProgressDialog();
			break;
		}
	}

	public void onTcStart(Object srcElement) {
	}

	/**
	 * t is the task's response result converted with toString.
	 */
	public void onTcSuccess(Object srcElement, String t) {
	}

	/**
	 * The default shows strMsg as a toast when it is not empty; overrides that still want the
	 * toast must call super.
	 */
	public void onTcFailure(Object srcElement, Throwable t, int errorNo,
			String strMsg) {
		if (!TextUtils.isEmpty(strMsg)) {
			this.showToastInThread(strMsg);
		}
	}

	public void onTcLoading(Object srcElement, long count, long current) {
	}

	public void onTcCancel(Object srcElement) {
	}

	public void onBackEvent() {
	}

	/**
	 * Marks this activity as the application's current page each time it becomes visible,
	 * including when the user returns from another screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TcApplication mApplication = (TcApplication) TcApplication
				.getInstance();
		mApplication.updateCurBasePage(TcActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking; it is paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels without a toast because the screen is being torn down.
		cancelAllTask(false);
	}

	/**
	 * Shared cancel listener: canceling the progress dialog calls onBackEvent so that subclasses
	 * can react.
	 */
	private final DialogInterface.OnCancelListener mBackEventListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			onBackEvent(); // 处理返回键事件
		}
	};

	/**
	 * Each dialog override checks isFinishing first, so nothing is shown or removed on a screen
	 * that is closing.
	 */
	@Override
	public void showProgressDialog() {
		if (!isFinishing())
			super.showProgressDialog(null, mBackEventListener);
	}

	@Override
	public void showProgressDialog(String message) {
		if (!isFinishing())
			super.showProgressDialog(message, mBackEventListener);
	}
	
	/**
	 * The parameter shadows the field, so the caller's listener is used here, not
	 * mBackEventListener.
	 */
	@Override
	public void showProgressDialog(String message,DialogInterface.OnCancelListener mBackEventListener) {
		if (!isFinishing())
			super.showProgressDialog(message, mBackEventListener);
	}

	@Override
	public void removeProgressDialog() {
		if (!isFinishing())
			super.removeProgressDialog();
	}

	/**
	 * @param view
	 *            当前处于显示中的view
	 */
	public void hideInputMethod(View view) {
		// With a view, the keyboard is hidden through that view's window token; with null, the
		// window's soft input mode is set to always hidden, which applies whenever the window
		// gains focus.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * 使用友盟进行自动更新
	 */
	private UmengDownloadListener mDownloadListener = new UmengDownloadListener() {

		@Override
		public void OnDownloadStart() {
		}

		@Override
		public void OnDownloadUpdate(int arg0) {
		}

		@Override
		public void OnDownloadEnd(int result, String file) {
			// Result 1 shows the download_sucess string and 2 shows download_fail; any other code
			// shows nothing.
			if (result == 1) {
				TcActivity.this
						.showToastInThread(getString(R.string.download_sucess));
			} else if (result == 2) {
				TcActivity.this
						.showToastInThread(getString(R.string.download_fail));
			}
		}

	};

	/**
	 * 自动更新,无需弹提示框
	 */
	private UmengUpdateListener mAutoUpdateListener = new UmengUpdateListener() {
		@Override
		public void onUpdateReturned(int retcode, UpdateResponse updateInfo) {
			showUpdateInfo(false, retcode, updateInfo);
		}
	};

	/**
	 * 手动更新，则弹出提示框提示消息
	 */
	private UmengUpdateListener mManualUpdateListener = new UmengUpdateListener() {
		@Override
		public void onUpdateReturned(int retcode, UpdateResponse updateInfo) {
			// The progress dialog is removed before the result is shown.
			removeProgressDialog();
			showUpdateInfo(true, retcode, updateInfo);
		}
	};

	// 标记更新信息是否已经接受~
	private boolean updateInfoAccpeted = false;

	
	/**
	 * Starts a check whose result is shown even when there is no update, through showUpdateInfo
	 * with isShowInfos true.
	 */
	public void initManualUpdate() {
		initUpdateInfo();
		// 设置更新监听器
		UmengUpdateAgent.setUpdateListener(mManualUpdateListener);
	}
	
	/**
	 * Starts a check that only reacts when an update exists; other result codes show nothing.
	 */
	protected void initUpdate() {
		initUpdateInfo();
		// 设置更新监听器
		UmengUpdateAgent.setUpdateListener(mAutoUpdateListener);
	}
	
	private void initUpdateInfo() {
		// Reset so that the first result of this new check is shown, even if an earlier check
		// already set the flag.
		updateInfoAccpeted = false;
		// umeng更新功能初始化
		UmengUpdateAgent.update(this);
		// 设置不主动弹出更新框
		UmengUpdateAgent.setUpdateAutoPopup(false);
		// 设置更新下载监听器
		UmengUpdateAgent.setDownloadListener(mDownloadListener);
		// 设置更新策略为非wifi也可以下载最新版本
		UmengUpdateAgent.setUpdateOnlyWifi(false);

	}

	/**
	 * Acts only once per check: after the first call the flag stays true until initUpdateInfo
	 * resets it. Code 0 opens the agent's update dialog in both modes; other codes open a message
	 * dialog only when isShowInfos is true.
	 */
	private void showUpdateInfo(boolean isShowInfos, int retcode,
			UpdateResponse updateInfo) {
		if (!updateInfoAccpeted) {
			if (retcode == 0) { // has update
				UmengUpdateAgent.showUpdateDialog(this, updateInfo);
			} else if (isShowInfos) {
				// A one-button dialog: both inputs and the left button are hidden, and "知道了"
				// removes the DIALOGCENTER dialog.
				MCommonDialogView mCommonDialogView = new MCommonDialogView(
						this);
				mCommonDialogView.getCommonDialogInput(true).setVisibility(
						View.GONE);
				mCommonDialogView.getCommonDialogInput(false).setVisibility(
						View.GONE);
				mCommonDialogView.initLeftButton("", null).setVisibility(
						View.GONE);
				mCommonDialogView.initRightButton("知道了", -1,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								removeDialog(TcConstant.DIALOGCENTER);
							}
						});
				// Codes 1, 2 and 3 each pick a message string; for any other code no content is
				// set, but the dialog is still shown.
				switch (retcode) {
				case 1: // has no update
					mCommonDialogView
							.initDialogContent(R.string.latest_version);
					break;
				case 2: // none wifi
					mCommonDialogView
							.initDialogContent(R.string.no_wifi_only_update_wifi);
					break;
				case 3: // time out
					mCommonDialogView
							.initDialogContent(R.string.update_time_out);
					break;

				default:
					break;
				}
				mCommonDialogView.setGravity(Gravity.CENTER);
				showDialog(TcConstant.DIALOGCENTER, mCommonDialogView);
			}
			// Set for every code, even when auto mode displayed nothing, so later callbacks from
			// the same check are ignored.
			updateInfoAccpeted = true;
		}
	}

	/**
	 * Only the most recent pop-up is referenced, so hideWindow dismisses that one.
	 */
	private PopupWindow popupWindow;

	/**
	 * 显示popupWindow 置于父控件的正下方
	 * 
	 * @param view
	 */
	public void showWindow(View parent, View view, boolean offsetMode,
			PopupWindow.OnDismissListener onDismissListener) {
		// Measures the view before it is attached so that its measured width can be read. The
		// width is the larger of the parent and view widths; for example, a 300 px parent and a
		// 200 px view give popWidth 300, and offsetMode then makes the window 300 * 2 + 10 = 610
		// px wide.
		TcViewUtil.measureView(view);
		int popWidth = parent.getMeasuredWidth();
		if (view.getMeasuredWidth() > popWidth)
			popWidth = view.getMeasuredWidth();
		if (offsetMode)
			popupWindow = new PopupWindow(view, popWidth * 2 + 10,
					LayoutParams.WRAP_CONTENT, true);
		else
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);

		// Focusable and outside-touchable, together with a background drawable, let a touch
		// outside the pop-up dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true); // 设置允许在外点击消失
		// 作用为根据Drawable上的图来为 popuwindow上色
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.R.color.transparent));
		// Anchored to the parent's lower-left corner with no offset.
		popupWindow.showAsDropDown(parent, 0, 0);
		// The dismiss listener is attached after showing and only when one is given.
		if (onDismissListener != null) {
			popupWindow.setOnDismissListener(onDismissListener);
		}
	}

	public void showWindow(View parent, View view, boolean offsetMode) {
		this.showWindow(parent, view, offsetMode, null);
	}

	/**
	 * 隐藏popupWindow
	 */
	public void hideWindow() {
		// Skipped on a closing screen or when no pop-up has been shown yet.
		if (popupWindow != null && !isFinishing())
			popupWindow.dismiss();
	}

	/**
	 * 跳转activity
	 * 
	 * @param mClass
	 */
	public void toActivity(Class<?> mClass) {
		startActivity(new Intent(this, mClass));
	}

	/**
	 * 跳转到制定activity
	 * 
	 * @param mClass
	 * @param requestCode
	 */
	public void toActivityForResult(Class<?> mClass, int requestCode) {
		startActivityForResult(new Intent(this, mClass), requestCode);
	}

	/**
	 * 在用户点击了发布二手车或者求车之后,验证发布权限
	 * 
	 * @param operatType
	 *            1：求购；2：出售;
	 */
	public void VerifyOperation(final int operatType) {
		if (TcApplication.isNetworkAvailable(this)) {
			TcApplication mApplication = (TcApplication) TcApplication
					.getInstance();
			String userId = mApplication.getUserInfo().EuId;
			String params = "Memberid=" + userId + "&type=" + operatType;
			String evulateUrl = TcServerApi.getRequestUrl(
					"http://app.example/api/ValidateBuyAndSellCount", params);
			// The endpoint URL string doubles as the task's srcElement.
			Task mTask = new Task("http://app.example/api/ValidateBuyAndSellCount", evulateUrl,null);
			mTask.setOwner(new IEventHandler() {

				@Override
				public void handleTask(Task task, int operation) {
					switch (operation) {
					case IEvent.OP_START:
						TcActivity.this.showProgressDialog("正在验证发布权限...");
						break;
					case IEvent.OP_SUCCESS:
					case IEvent.OP_TOKEN:
						try {
							JSONObject json = new JSONObject(task.getResponseResult().toString());
							// A missing Success key counts as false, and a missing Message leaves
							// keyStatus null for the toast.
							boolean isSuccess = false;
							String keyStatus = null;
							if (json.has("Success"))
								isSuccess = json.getBoolean("Success");
							if (json.has("Message"))
								keyStatus = json.getString("Message");

							if (isSuccess) {
								// Any operatType other than 1 goes to the sale page.
								if (operatType == 1) {
									// 跳转到发布求购页面
									toActivityForResult(
											PublishSeekCarPage.class, 1);
								} else {
									// 跳转到出售页面
									toActivityForResult(
											PublishSaleCarPage.class, 1);
								}
							} else {
								showToastInThread(keyStatus);
							}

						} catch (Exception e) {
							// Reached on a JSON parse error or any exception thrown by the
							// navigation calls.
							showToastInThread("验证失败,请稍后再试~");
						}

						TcActivity.this.removeProgressDialog();
						break;
					case IEvent.OP_FAIL:
						showToastInThread("验证超时,请稍后再试~");
						TcActivity.this.removeProgressDialog();
						break;
					// Other events, such as progress or cancel, only remove the dialog.
					default:
						TcActivity.this.removeProgressDialog();
						break;
					}
				}
			});

			mTask.setType("get");
			mTask.execute();
		} else {
			this.removeProgressDialog();
			// The activity itself is passed as srcElement because there is no caller-supplied one.
			onTcFailure(this, null, -1, "您的设备未能连接网络,请稍候重试...");
		}
	}
	
	/**
	 * Inflates the shared alert layout, fills the title and content, wires both buttons to the
	 * given listeners and shows it as the DIALOGCENTER dialog; nothing here dismisses it, so the
	 * listeners must do that.
	 */
	public void showAlert(String title,String content,View.OnClickListener leftClickListener,View.OnClickListener rightClickListener){
		View root = this.getLayoutInflater().inflate(R.layout.tc_malert_dialog_layout, null);
		TextView mAlertTitle = (TextView) root.findViewById(R.id.tc_dialog_title);
		mAlertTitle.setText(title);
		mAlertTitle.setVisibility(View.VISIBLE);
		TextView mAlertContent = (TextView) root.findViewById(R.id.tc_dialog_content);
		mAlertContent.setText(content);
		root.findViewById(R.id.tc_dialog_btn_left).setOnClickListener(leftClickListener);
		root.findViewById(R.id.tc_dialog_btn_right).setOnClickListener(rightClickListener);
		this.showDialog(TcConstant.DIALOGCENTER, root);
	}
	

}
