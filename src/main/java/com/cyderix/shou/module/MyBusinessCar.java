/*
 * Shows a paged list of cars, fetched 30 at a time from either the booked-cars endpoint or the
 * trace endpoint, chosen by whether bookId or memId is set. A logged-in user can open a car's
 * detail page or add or remove a trace on it. Requests go out as Task objects owned by this
 * fragment. handleTask parses each reply on a worker thread and posts a SHOW_DATA message whose
 * obj type (Boolean, String, TcGroup or null) picks the branch mUIHandler runs. curPageIndex,
 * pageCount, ItemCount and mBeforCarPosition are shared by the loaders and view updaters, and
 * decide which page is requested next and whether results are appended or spliced in.
 */
package com.cyderix.shou.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcBusinessCarAdapter;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.parser.TcBusinessCarParser;
import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.render.view.ScrollOverListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcCar;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBusinessCar extends Fragment implements IEventHandler, ITabClickListener {

	public static final String TAG = "MyBusinessCar";
	private TcActivity mTcActivity;

	/**
	 * Used when Android re-creates the fragment; bookId and memId then stay null, so loadData and
	 * retryData return without sending a request.
	 */
	public MyBusinessCar() {
		super();
	}

	public MyBusinessCar(TcActivity mTcActivity) {
		super();
		this.mTcActivity = mTcActivity;
	}

	/**
	 * bookId selects the booked-cars endpoint and takes precedence over memId; isBusinessCar
	 * becomes CarSourceType 2, otherwise 1, in both request builders.
	 */
	public MyBusinessCar(TcActivity mTcActivity, String bookId, String memId, boolean isBusinessCar) {
		super();
		this.mTcActivity = mTcActivity;
		this.bookId = bookId;
		this.memId = memId;
		this.isBusinessCar = isBusinessCar;
	}

	private boolean isBusinessCar = false;
	private TcBusinessCarAdapter mTcBusinessCarAdapter;
	// 需要刷新位置
	private int mBeforCarPosition = -1;
	/**
	 * Message codes for mUIHandler: SHOW_PROGRESS chains to LOAD_DATA, and any code other than
	 * these two is handled as SHOW_DATA.
	 */
	public static final int SHOW_PROGRESS = 0;

	public static final int LOAD_DATA = 1;

	public static final int SHOW_DATA = 2;

	private PullDownView pullDownView;

	private ScrollOverListView listView;

	private View carNoData;
	private View carData;
	private String memId;
	private String bookId;

	private final View.OnClickListener mBtnItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each row view carries its TcCar as tag; logged-out users go to LoginPage, otherwise
			// the detail page gets business as CarSourceType 2, collect as Collect 1, and the car
			// id. A null tag does nothing.
			final TcApplication application = (TcApplication) TcApplication.getInstance();
			boolean isLogin = application.hasUserInfo();
			if (!isLogin) {
				getCurContext().toActivity(LoginPage.class);
			} else {
				TcCar tempTcBusinessCar = (TcCar) v.getTag();
				if (tempTcBusinessCar != null) {
					Intent toIntent = new Intent(getCurContext(), CarDetailPage.class);
					toIntent.putExtra("car_info_business", tempTcBusinessCar.CarSourceType == 2 ? true : false);
					toIntent.putExtra("car_info_collect", tempTcBusinessCar.Collect == 1 ? true : false);
					toIntent.putExtra("car_info_id", tempTcBusinessCar.CarId);
					getCurContext().startActivity(toIntent);
				}
			}
		}
	};
	/**
	 * Only its type matters: the handler treats any String obj as a network error and shows the
	 * retry button, without displaying this text.
	 */
	private final String error_net = "您的设备未能连接网络,请稍候重试...";
	/**
	 * Counts pages already loaded, so loadData requests curPageIndex + 1; pageCount stays -1 until
	 * updatePage has seen an ItemCount.
	 */
	private int curPageIndex = 0;
	private int pageCount = -1;
	/**
	 * Set from the ItemCount field of every list or retry reply; optInt leaves 0 when the field is
	 * missing.
	 */
	private int ItemCount;// 车辆总数

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps an activity passed to a constructor and otherwise falls back to the attached one.
		if (mTcActivity == null) {
			mTcActivity = getCurContext();
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; worker threads in handleTask
	 * hand their results here instead of touching views.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_PROGRESS) {
				getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
				// The load starts 500 ms after the dialog is shown; loadData(false) fetches the
				// page after curPageIndex.
				mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
			} else if (msg.what == LOAD_DATA) {
				loadData(false);
			} else {
				// A Boolean obj is the outcome of a trace add or remove sent by trackCar.
				if (msg.obj instanceof Boolean) {
					if ((Boolean) msg.obj) {
						getCurContext().showToastInThread("恭喜，操作成功");
						if (trackOperationType == 1) {// 跟踪
							if (mTcBusinessCarAdapter != null) {
								mTcBusinessCarAdapter.updateBusinessCollectState(operationCarID);
							}
						} else {// 取消跟踪
							// 重新取被删车辆所在的页 (mBeforCarPosition 是该页的拼接位置)
							curPageIndex = (mBeforCarPosition + 1) / 30 + 1;
							// ItemCount and pageCount still hold the totals from before the
							// removal. With ItemCount 61 the last page held one car, so removing
							// it on page 3 steps back to page 2 and sets the splice position to
							// max(0, 1*30-1) = 29.
							if (ItemCount % 30 == 1 && curPageIndex == pageCount) {
								System.out.println("handleMessage=" + curPageIndex);
								// 删除的数据处于最后一条的时候
								curPageIndex = curPageIndex - 1;
								mBeforCarPosition = Math.max(0, (curPageIndex - 1) * 30 - 1);
								System.out.println("handleMessage=" + curPageIndex);
							}
							retryData(curPageIndex);
						}
						// Cleared only after a successful trace result.
						trackOperationType = 0;
					} else {
						getCurContext().showToastInThread("抱歉，收藏失败");
						mBeforCarPosition = -1;
					}
				} else if (msg.obj instanceof String) {
					updateListData(null, true);
				} else {
					// A TcGroup or null is a list result: with no pending splice it goes to
					// updateListData, which shows null or empty as no data without a retry button;
					// otherwise the refetched page is inserted at mBeforCarPosition.
					if (mBeforCarPosition == -1) {
						updateListData((TcGroup) msg.obj, false);
					} else {
						if ((TcGroup<TcCar>) msg.obj != null && !((TcGroup<TcCar>) msg.obj).isEmpty()) {
							mTcBusinessCarAdapter.addData(mBeforCarPosition, (TcGroup<TcCar>) msg.obj);
							updatePage();
						} else {
							// The refetched page came back empty, so the no-data view replaces the
							// list without offering a retry.
							TextView seek_sale_car_tip = ((TextView) carNoData.findViewById(R.id.seek_sale_car_tip));
							seek_sale_car_tip.setText(getCurContext().getResources().getString(R.string.response_no_data));
							carNoData.setVisibility(View.VISIBLE);
							carData.setVisibility(View.GONE);
							View seek_sale_car_retry = carNoData.findViewById(R.id.seek_sale_car_retry);
							seek_sale_car_retry.setVisibility(View.GONE);
						}
					}
					mBeforCarPosition = -1;
				}
			}

		}
	};
	// 点击按钮(跟踪 或者 其他)
	private final View.OnClickListener mBusinessItemCollectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final TcApplication application = (TcApplication) TcApplication.getInstance();
			if (!application.hasUserInfo()) {
				getCurContext().toActivity(LoginPage.class);
			} else {
				final TcCar tempTcBusinessCar = (TcCar) v.getTag();
				// Collect 1 marks a traced car: after confirmation its trace is removed (type 2);
				// other cars get a trace added (type 1) at once.
				if (tempTcBusinessCar.Collect == 1) {
					getCurContext().showAlert("提示", "您确定要删除此信息?", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The position is stored before the request so the handler knows where
							// to splice the refetched page.
							mBeforCarPosition = mTcBusinessCarAdapter.getSpeicalPosition(tempTcBusinessCar.CarId);
							trackCar(2, tempTcBusinessCar.CarId);
							getCurContext().removeDialog(TcConstant.DIALOGCENTER);
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getCurContext().removeDialog(TcConstant.DIALOGCENTER);
						}
					});
				} else {
					trackCar(1, tempTcBusinessCar.CarId);
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only when no rows exist yet, so re-creating the view keeps the adapter's rows and
		// paging state.
		if (mTcBusinessCarAdapter == null || mTcBusinessCarAdapter.getCount() <= 0) {
			mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.seek_sale_layout, null);
		carNoData = root.findViewById(R.id.seek_sale_car_nodata);
		carData = root.findViewById(R.id.seek_sale_car_data);
		((TextView) root.findViewById(R.id.seek_sale_bottom_text)).setVisibility(View.GONE);
		pullDownView = (PullDownView) root.findViewById(R.id.seek_sale_car_list);
		initListView();
		// A surviving adapter is reattached to the new list view built by initListView.
		if (mTcBusinessCarAdapter != null) {
			listView.setAdapter(mTcBusinessCarAdapter);
		}
		return root;
	}

	private void initListView() {
		// A pull maps to a full reload from page 1, and an automatic fetch-more maps to the next
		// page.
		pullDownView.setOnPullDownListener(new mPullDownListener());
		pullDownView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView = pullDownView.getListView();
		listView.setLayoutParams(pullDownView.getLayoutParams());
		pullDownView.enableAutoFetchMore(true, 0);
		listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.common_list_item_selector);
		pullDownView.notifyDidDataLoad(false);
	}

	private void updateListData(TcGroup<TcCar> mTcBusinessCars, boolean showNetError) {
		// Null or empty input shows the no-data view; the retry button appears only for network
		// errors and reloads from page 1.
		if (mTcBusinessCars == null || mTcBusinessCars.isEmpty()) {
			pullDownView.notifyDidRefresh(true);
			View seek_sale_car_retry = carNoData.findViewById(R.id.seek_sale_car_retry);
			if (showNetError) {
				seek_sale_car_retry.setVisibility(View.VISIBLE);
				seek_sale_car_retry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadData(true);
					}
				});
			} else {
				seek_sale_car_retry.setVisibility(View.GONE);
			}
			TextView seek_sale_car_tip = ((TextView) carNoData.findViewById(R.id.seek_sale_car_tip));
			seek_sale_car_tip.setText(getCurContext().getResources().getString(R.string.response_no_data));
			carNoData.setVisibility(View.VISIBLE);
			carData.setVisibility(View.GONE);
		} else {
			carNoData.setVisibility(View.GONE);
			carData.setVisibility(View.VISIBLE);
			pullDownView.notifyDidRefresh(true);
			// The adapter is created on the first non-empty result; when memId is set the
			// four-argument constructor is used with null in its third slot.
			if (mTcBusinessCarAdapter == null) {
				if (TextUtils.isEmpty(memId)) {
					mTcBusinessCarAdapter = new TcBusinessCarAdapter(getCurContext(), mBtnItemClickListener, mBusinessItemCollectListener);
				} else {
					mTcBusinessCarAdapter = new TcBusinessCarAdapter(getCurContext(), mBtnItemClickListener, null, mBusinessItemCollectListener);
				}
				listView.setAdapter(mTcBusinessCarAdapter);
			}
			// curPageIndex is 0 on the first load and after handleTask saw a refresh reply, so old
			// rows are dropped first; afterwards it counts the page just shown.
			if (curPageIndex == 0) {
				mTcBusinessCarAdapter.clearData();
			}
			curPageIndex++;
			mTcBusinessCarAdapter.addData(mTcBusinessCars);
			updatePage();
		}
	}

	private void updatePage() {
		// pageCount is the ceiling of ItemCount / 30: 61 cars give 2 full pages plus a remainder,
		// so 3.
		pageCount = ItemCount / 30;
		if (ItemCount % 30 > 0) {
			pageCount = pageCount + 1;
		}
		// A single page turns load-more off; otherwise load-more stays on and notifyDidLoadMore
		// gets whether every page has been fetched. ItemCount 0 gives pageCount 0 and takes the
		// second branch.
		if (pageCount == 1) {
			pullDownView.enableLoadMore(false);
		} else {
			if (curPageIndex >= pageCount) {
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore(true);
			} else {
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore(false);
			}
		}
	}

	public void loadData(boolean isRefresh) {
		// Without network the progress dialog is closed and the error marker is posted, which
		// leads to the retry view.
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		} else {
			String url;
			String urlPa;
			// Example: with two pages loaded this requests pageindex=3; a refresh always asks for
			// page 1.
			int index = curPageIndex + 1;
			if (isRefresh) {
				index = 1;
			}
			urlPa = "pageindex=" + index + "&pagesize=30";
			if (!TextUtils.isEmpty(bookId)) {// 订车，订购、卖车链接不同
				// The booked-cars request also sends the logged-in user's EuId as memberid.
				String evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;// 授权
				urlPa += "&memberid=" + evuId;
				urlPa += "&bookid=" + bookId;
				urlPa += "&CarSourceType=" + (isBusinessCar ? "2" : 1);
				url = "http://api.carapp.example/api/GetBookedCarsList";
			} else if (!TextUtils.isEmpty(memId)) {
				urlPa += "&memId=" + memId;
				urlPa += "&carSourceType=" + (isBusinessCar ? "2" : 1);
				url = "http://api.carapp.example/api/CarSourceTrace";
			} else {
				return;// 错误路径
			}
			urlPa = TcServerApi.getRequestUrl(url, urlPa);
			// The source element is the refresh flag, which handleTask reads back to reset
			// curPageIndex before the reply is shown.
			Task mTask = new Task(Boolean.valueOf(isRefresh), urlPa, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}

	/**
	 * Refetches one page by absolute index after a trace removal; its tasks are tagged with the
	 * string retry so handleTask parses them for splicing.
	 */
	private void retryData(int index) {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		} else {
			String url;
			String urlPa;
			// index 代替pageindex
			urlPa = "pageindex=" + index + "&pagesize=30";
			if (!TextUtils.isEmpty(bookId)) {// 订车，订购、卖车链接不同
				urlPa += "&bookid=" + bookId;
				urlPa += "&CarSourceType=" + (isBusinessCar ? "2" : 1);
				url = "http://api.carapp.example/api/GetBookedCarsList";
			} else if (!TextUtils.isEmpty(memId)) {
				urlPa += "&memId=" + memId;
				urlPa += "&carSourceType=" + (isBusinessCar ? "2" : 1);
				url = "http://api.carapp.example/api/CarSourceTrace";
			} else {
				return;// 错误路径
			}

			urlPa = TcServerApi.getRequestUrl(url, urlPa);
			Task mTask = new Task("retry", urlPa, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}

	@Override
	public void handleTask(Task task, int operation) {
		// Replies are told apart by source element: the AddTrace URL from trackCar, the string
		// retry from retryData, or the Boolean refresh flag from loadData.
		final Object srcElement = task.getSrcElement();
		switch (operation) {
		case IEvent.OP_SUCCESS:
		case IEvent.OP_TOKEN: {
			final String t = task.getResponseResult().toString();
			// Parsing runs on a new thread; a message is always posted afterwards and the progress
			// dialog closed, even when parsing throws.
			Thread mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = mUIHandler.obtainMessage(SHOW_DATA);
					// If JSON or group parsing throws, obj stays null and the handler treats it as
					// an empty list result; exception text is toasted only when TcConstant.DEBUG
					// is set.
					msg.obj = null;
					try {
						JSONObject jo = new JSONObject(t);
						if (srcElement.equals("http://api.carapp.example/api/AddTrace")) {
							boolean isSuccess = false;
							if (jo.has("Success")) {
								// A missing Success field counts as failure.
								isSuccess = jo.getBoolean("Success");
							}
							msg.obj = isSuccess;
						} else if (srcElement.equals("retry")) {// 重试保存在之前的页码上
							ItemCount = jo.optInt("ItemCount");
							TcGroup<TcCar> mTcBusinessCars = (TcGroup<TcCar>) JSONVerify.comsume(new GroupParser(new TcBusinessCarParser()), t);
							if (mTcBusinessCars != null && !mTcBusinessCars.isEmpty()) {
								TcGroup<TcCar> mBeforeSeekSaleCars = new TcGroup<TcCar>();
								mTcBusinessCars.addAll(0, mBeforeSeekSaleCars);
								msg.obj = mTcBusinessCars;
							} else {
								msg.obj = null;
							}
						} else {
							ItemCount = jo.optInt("ItemCount");
							TcGroup<TcCar> mTcBusinessCars = (TcGroup<TcCar>) JSONVerify.comsume(new GroupParser(new TcBusinessCarParser()), t);
							// Only a refresh reply with a parsed group resets curPageIndex, so
							// updateListData clears the old rows.
							if ((srcElement instanceof Boolean) && ((Boolean) srcElement == true) && mTcBusinessCars != null) {
								curPageIndex = 0;
							}
							msg.obj = mTcBusinessCars;
						}
					} catch (AMarsException ae) {
						if (TcConstant.DEBUG) {
							getCurContext().showToastInThread(ae.getMessage());
						}
					} catch (JSONException je) {
						if (TcConstant.DEBUG) {
							getCurContext().showToastInThread(je.getMessage());
						}
					}
					mUIHandler.sendMessage(msg);
					getCurContext().removeProgressDialog();
				}
			});
			mThread.start();
			break;
		}
		case IEvent.OP_FAIL:
		case IEvent.OP_CANCEL: {
			// Failed or cancelled list loads post null, which the handler shows as the no-data
			// view without a retry button.
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			// 跟踪请求失败只提示失败, 列表保留
			msg.obj = srcElement.equals("http://api.carapp.example/api/AddTrace") ? Boolean.FALSE : null;
			mUIHandler.sendMessage(msg);
			getCurContext().removeProgressDialog();
			break;
		}
		}
	}

	private final class mPullDownListener implements PullDownView.OnPullDownListener {

		@Override
		public void onRefresh() {
			loadData(true);
		}

		@Override
		public void onLoadMore() {
			loadData(false);
		}
	}

	@Override
	public void onLoadData(View tabView) {
		// A tab click always goes through the progress dialog and loadData(false), so it fetches
		// the page after curPageIndex rather than refreshing.
		mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	private TcActivity getCurContext() {
		TcActivity curActivity;
		// Returns the cached activity unless it is null or finishing; then it takes the attached
		// activity if there is one, else returns the old value, which can be null.
		if (mTcActivity == null || mTcActivity.isFinishing()) {
			if (getActivity() != null) {
				mTcActivity = (TcActivity) getActivity();
			}
			curActivity = mTcActivity;
		} else {
			curActivity = mTcActivity;
		}
		return curActivity;
	}

	private String operationCarID;
	private int trackOperationType;

	private void trackCar(int type, String carId) {
		// Stores the car id and type for the handler's success branch, where type 1 updates the
		// row's collect state and type 2 refetches the page; a second call before the reply
		// overwrites them.
		operationCarID = carId;
		trackOperationType = type;
		String evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;// 授权
		String urlPa = "Carid=" + carId + "&EvuId=" + evuId + "&type=" + type;
		String url = "http://api.carapp.example/api/AddTrace";
		String requestUrl = TcServerApi.getRequestUrl(url, urlPa);
		// The bare URL is the source element, which handleTask compares to recognise trace
		// replies.
		Task mTask = new Task(url, requestUrl, null);
		mTask.setOwner(this);
		mTask.setType("get");
		mTask.execute();
	}
}
