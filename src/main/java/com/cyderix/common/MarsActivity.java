/*
 * Stacks a title bar above an inflated layout, fills @ViewInject fields by reflection, and routes
 * toasts, a single progress dialog and dialog removal through a main-looper Handler so that
 * callers on any thread can use them. onCreate must run before any of these helpers, because it
 * creates the Handler, the inflater and the title bar they depend on. showDialog(id, view) stores
 * the view in a SparseArray before asking the framework for the dialog. The framework then calls
 * onCreateDialog, which reads the view back and builds a transparent window placed at the bottom,
 * centre or top.
 */
package com.cyderix.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.common.view.MToastDialog;
import com.cyderix.common.view.TcTitleBar;

import java.lang.reflect.Field;

/**
 * 页面基类 标题栏 + 内容, 控件注入, 线程安全的提示/进度框, 底部/中间/顶部对话框
 */
public class MarsActivity extends FragmentActivity {

	private static final String TAG = "MarsActivity";

	/**
	 * 布局加载器 (公开: Fragment 通过页面使用)
	 */
	public LayoutInflater mInflater;

	/**
	 * 标题栏
	 */
	protected TcTitleBar mTcTitleBar;

	/**
	 * Created on the first show request and reused after that, so a screen has at most one
	 * progress dialog.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * showDialog(id, view) 保存的对话框内容 供 onCreateDialog 使用
	 */
	private final SparseArray<View> mDialogViews = new SparseArray<View>();

	/**
	 * 主线程 Handler 其它线程的提示/进度框/关闭对话框都经过这里
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this runs here, ahead of
		// setTcContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The Handler is bound to the main looper rather than to the calling thread, so messages
		// sent from worker threads still do their UI work on the main thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A what code that matches none of these cases falls through the switch and is
				// dropped.
				switch (msg.what) {
				case TcConstant.SHOW_TOAST:
					MToastDialog.showMsg(MarsActivity.this, (String) msg.obj);
					break;
				case TcConstant.SHOW_PROGRESS:
					// This array comes from showProgressDialog: index 0 holds the message and
					// index 1 the cancel listener, and either may be null.
					Object[] args = (Object[]) msg.obj;
					doShowProgressDialog((String) args[0],
							(DialogInterface.OnCancelListener) args[1]);
					break;
				case TcConstant.REMOVE_PROGRESS:
					doRemoveProgressDialog();
					break;
				case TcConstant.REMOVE_DIALOGBOTTOM:
					removeDialog(TcConstant.DIALOGBOTTOM);
					break;
				case TcConstant.REMOVE_DIALOGCENTER:
					removeDialog(TcConstant.DIALOGCENTER);
					break;
				case TcConstant.REMOVE_DIALOGTOP:
					removeDialog(TcConstant.DIALOGTOP);
					break;
				}
			}
		};
		mInflater = LayoutInflater.from(this);
		// The title bar is created here but only attached to the window when setTcContentView
		// runs.
		mTcTitleBar = new TcTitleBar(this);
	}

	/**
	 * 解决 findViewById 泛型重载的二义性
	 */
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public TcTitleBar getTitleBar() {
		return mTcTitleBar;
	}

	/**
	 * 设置页面内容: 上面是标题栏, 下面是布局. 之后注入 @ViewInject 字段
	 */
	public void setTcContentView(int layoutResID) {
		// In the vertical root, the title bar wraps its own height. The content gets height 0 with
		// weight 1, so it fills all of the remaining space.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mTcTitleBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Passing root without attaching lets the layout's root attributes be parsed against a
		// LinearLayout; the params given to addView below then replace them.
		View content = mInflater.inflate(layoutResID, root, false);
		root.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		// Injection runs after setContentView because findViewById only sees views already in the
		// window; run earlier, every injected field would be set to null.
		injectViews();
	}

	/**
	 * 给带 @ViewInject 的字段赋值
	 */
	private void injectViews() {
		Class<?> clazz = getClass();
		// Walks from the runtime subclass up to, but not including, MarsActivity. Fields in
		// intermediate base screens are filled too, while MarsActivity's own fields are never
		// scanned.
		while (clazz != null && clazz != MarsActivity.class) {
			for (Field field : clazz.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					// An unknown id yields null, which is stored without complaint. A field whose
					// type does not match the found view throws IllegalArgumentException, which is
					// only logged.
					field.set(this, findViewById(inject.id()));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "inject " + field.getName() + " failed: " + e);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "inject " + field.getName() + " failed: " + e);
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * 广播回调 MarsBroadcastReceiver 把广播交给当前页面 (见 MarsBroadcastReceiver.setCurPage)
	 */
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * 显示提示 任何线程都可调用
	 */
	public void showToastInThread(String msg) {
		// Null or empty text posts nothing.
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		// The text travels as Message.obj, and handleMessage casts it back to String.
		mHandler.obtainMessage(TcConstant.SHOW_TOAST, msg).sendToTarget();
	}

	public void showProgressDialog() {
		showProgressDialog(null, null);
	}

	public void showProgressDialog(String message) {
		showProgressDialog(message, null);
	}

	/**
	 * 显示进度框 (只有一个, 已显示时更新文字). 返回键可取消, 取消时调用 listener
	 */
	public void showProgressDialog(String message, DialogInterface.OnCancelListener listener) {
		// Both arguments are packed into one array so that a single message carries them;
		// handleMessage unpacks them in this order.
		mHandler.obtainMessage(TcConstant.SHOW_PROGRESS, new Object[] { message, listener })
				.sendToTarget();
	}

	/**
	 * 关闭进度框 任何线程都可调用
	 */
	public void removeProgressDialog() {
		mHandler.sendEmptyMessage(TcConstant.REMOVE_PROGRESS);
	}

	private void doShowProgressDialog(String message, DialogInterface.OnCancelListener listener) {
		// A queued request can arrive after finish(), so showing is skipped on a finishing screen.
		if (isFinishing()) {
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		// A null message falls back to the default waiting text. A repeat call while the dialog is
		// showing only replaces the text and the listener.
		mProgressDialog.setMessage(message == null ? "请稍候..." : message);
		// The listener is set on every call, so passing null clears a listener set earlier.
		mProgressDialog.setOnCancelListener(listener);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void doRemoveProgressDialog() {
		// If any of these conditions fails, the request is dropped silently, for example when no
		// dialog was ever created.
		if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()
				&& !isDestroyed()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 显示对话框 id: 11 底部(全宽) 12 中间 13 顶部. 用 removeDialog(id) 关闭
	 */
	public void showDialog(int id, View view) {
		// 同一个 id 的新内容优先: 去掉旧的 (可能只是被返回键隐藏的) 对话框
		removeDialog(id);
		// The view stays in the array after its dialog is removed, until the next showDialog with
		// the same id replaces it.
		mDialogViews.put(id, view);
		// The framework's showDialog(int) calls onCreateDialog only when it has no dialog cached
		// for this id. The removeDialog above clears that cache, so a new Dialog is built around
		// the new view.
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		View view = mDialogViews.get(id);
		// Only the three positioned ids that have a stored view are handled here; every other id
		// goes to the default implementation.
		if (view == null || (id != TcConstant.DIALOGBOTTOM && id != TcConstant.DIALOGCENTER
				&& id != TcConstant.DIALOGTOP)) {
			return super.onCreateDialog(id);
		}
		// 复用的 view 可能还在旧对话框里
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// A transparent background lets the supplied view draw its own shape and edges.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		switch (id) {
		case TcConstant.DIALOGBOTTOM:
			window.setGravity(Gravity.BOTTOM);
			// Only the bottom dialog is stretched to full width; the centre and top dialogs keep
			// the window's default size.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			break;
		case TcConstant.DIALOGCENTER:
			window.setGravity(Gravity.CENTER);
			break;
		case TcConstant.DIALOGTOP:
			window.setGravity(Gravity.TOP);
			break;
		}
		return dialog;
	}

	/**
	 * 关闭对话框 任何线程都可调用. what: 3 底部(11) 4 中间(12) 5 顶部(13)
	 */
	public void removeDialogInThread(int what) {
		// The code is passed unchanged to handleMessage, where each remove code closes the dialog
		// with the matching id.
		mHandler.sendEmptyMessage(what);
	}
}
