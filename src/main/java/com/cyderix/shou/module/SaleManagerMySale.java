/*
 * Shows the signed-in member's own sale listings in a pull-down list fetched 30 at a time, and
 * lets each row be restarted, deleted or opened in a detail page. Each request is a Task owned by
 * this fragment. handleTask parses the reply on a worker thread and posts a SHOW_DATA message, and
 * mUIHandler routes it by the type of its obj: a Boolean for a restart or delete result, a String
 * for a load error, and a TcGroup or null for list data. The fields curPageIndex, pageCount,
 * ItemCount, operationType and mBeforSeekSalePosition carry paging and pending-operation state
 * between these steps. A delete must set mBeforSeekSalePosition and operationType before the
 * handler reads the result, so that the correct page is fetched again.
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
import com.cyderix.shou.common.adapter.TcMySeekCarAdapter;
import com.cyderix.shou.common.base.ITabClickListener;
import com.cyderix.shou.common.parser.TcSeekSaleCarParser;
import com.cyderix.shou.common.render.view.PullDownView;
import com.cyderix.shou.common.render.view.ScrollOverListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcSeekSaleCar;
import com.cyderix.shou.entlty.TcUser;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Task callbacks through IEventHandler, and starts a load when its tab is clicked through
 * ITabClickListener.
 */
public class SaleManagerMySale extends Fragment implements IEventHandler , ITabClickListener{
	
	public static final String TAG = "SaleManagerMySale";

	/**
	 * SHOW_PROGRESS and LOAD_DATA are matched by what. Every result message uses SHOW_DATA and is
	 * told apart only by the type of its obj.
	 */
	public static final int SHOW_PROGRESS = 0;
	public static final int LOAD_DATA = 1;
	public static final int SHOW_DATA = 2;

	/**
	 * These two views are always shown one at a time: the empty state with its tip and retry
	 * button, or the list.
	 */
	private View carNoData;
	private View carData;
	
	private PullDownView pullDownView;
	private ScrollOverListView listView;
	
	// pending operation in the form "<action>_<sid>"
	private String operationType;
	/**
	 * Holds the server's "Message" from a restart or delete. It is shown as the failure toast when
	 * set, and cleared after every Boolean result.
	 */
	private String responseMessage;
	
	private TcMySeekCarAdapter mTcMySeekCarAdapter;
	/**
	 * -1 means the next list result is a normal page to append. Any other value means the result
	 * is a page fetched again after a delete, and it is spliced into the adapter at this position.
	 * Failures and errors reset it to -1.
	 */
	private int mBeforSeekSalePosition = -1;
	
	/**
	 * Shared by every row button. The view tag carries the row's TcSeekSaleCar. Restart and delete
	 * each ask for confirmation first. Any other view opens the detail page.
	 */
	private final View.OnClickListener mItemBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final TcSeekSaleCar item = (TcSeekSaleCar) v.getTag();
			int vId = v.getId();
			if(vId == R.id.seek_car_my_item_restar){
				getCurContext().showAlert("提示", "请确认重启该信息?", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The request is sent before operationType is set. This still works
						// because even the offline result is only posted to mUIHandler and is
						// handled after this click returns.
						restarSaleInfo(item.SID);
						operationType = "restar_"+item.SID;
						getCurContext().removeDialog(TcConstant.DIALOGCENTER);
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getCurContext().removeDialog(TcConstant.DIALOGCENTER);
					}
				});
			}else if(vId == R.id.seek_car_my_del){
				getCurContext().showAlert("提示", "您确定要删除此信息?", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row's position is saved before the request, so the success branch
						// can work out which page to fetch again.
						mBeforSeekSalePosition = mTcMySeekCarAdapter.getSpeicalPosition(false, item.SID);
						delSaleInfo(item.SID);
						operationType = "del_"+item.SID;
						getCurContext().removeDialog(TcConstant.DIALOGCENTER);
					}
				},new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getCurContext().removeDialog(TcConstant.DIALOGCENTER);
					}
				});
			}else {
				Intent toIntent = new Intent(getCurContext(), SaleCarDetailPage.class);
				toIntent.putExtra("car_info_id", item.SID);
				// Only a Collect value of 1 counts as collected.
				toIntent.putExtra("car_info_collect", item.Collect==1?true:false);
				getCurContext().startActivity(toIntent);
			}
		}
	};
	
	private final String error_net = "您的设备未能连接网络,请稍候重试...";
	/**
	 * The number of pages already appended. It is 0 after a refresh parse, which makes
	 * updateListData clear the adapter before appending.
	 */
	private int curPageIndex = 0;
	/**
	 * Derived from ItemCount in updatePage, and -1 until the first page arrives.
	 */
	private int pageCount = -1;
	/**
	 * The server's total from "ItemCount". optInt gives 0 when the field is absent.
	 */
	private int ItemCount;

	private final Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_PROGRESS) {
				getCurContext().showProgressDialog(
						getCurContext().getString(R.string.progressing));
				// The refresh starts 500 ms after the progress dialog is shown.
				mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
			} else if(msg.what == LOAD_DATA){
				loadData(true);
			} else if(msg.obj instanceof Boolean){
				if(((Boolean)msg.obj)){
					getCurContext().showToastInThread("恭喜，操作成功");
					if(!TextUtils.isEmpty(operationType)){
						String[] operationTypes = operationType.split("_");
						// The value must split into exactly two parts, the action and the SID.
						// Anything else only shows the toast.
						if(operationTypes!=null && operationTypes.length==2){
							if(operationTypes[0].contains("del")){
								// 重新取被删信息所在的页 (mBeforSeekSalePosition 是该页的拼接位置)
								curPageIndex = (mBeforSeekSalePosition + 1) / 30 + 1;
								// ItemCount still holds the total from before the delete. Example:
								// 61 items give pageCount 3. Deleting on page 3 leaves nothing
								// there, so page 2 is fetched again and spliced at (2 - 1) * 30 -
								// 1 = 29.
								if(ItemCount % 30 == 1 && curPageIndex == pageCount && curPageIndex > 1){// 最后一页只剩一条时，删除后回退一页
									curPageIndex--;
									mBeforSeekSalePosition = Math.max(0, (curPageIndex - 1) * 30 - 1);
								}
								retryData();
							}else if(operationTypes[0].contains("restar")){
								
								if(mTcMySeekCarAdapter!=null){
									// A restart does not reload the list. It only updates the
									// expired state of the row whose SID is the second part of
									// operationType.
									mTcMySeekCarAdapter.updateExpiredState(false, Integer.parseInt(operationTypes[1]));
								}
							}
						}
					}
				}else {
					mBeforSeekSalePosition = -1;
					if(TextUtils.isEmpty(responseMessage)){
						getCurContext().showToastInThread("抱歉，操作失败");
					}else{
						getCurContext().showToastInThread(responseMessage);
					}
				}
				operationType = null;
				responseMessage = null;
			}else if(msg.obj instanceof String){
				// A load error cancels any pending splice.
				mBeforSeekSalePosition = -1;
				// 已显示的数据留在列表上; 刷新成功前不再自动加载更多
				if(carData.getVisibility()==View.VISIBLE&&mTcMySeekCarAdapter!=null&&!mTcMySeekCarAdapter.isEmpty()){
					getCurContext().showToastInThread("数据加载失败,请稍后再试");
					pullDownView.notifyDidRefresh(true);
					pullDownView.enableLoadMore(false);
				}else{
					// With no rows to show, the empty state appears with a retry button that runs
					// a full refresh.
					updateListData(null,true);
				}
			}else {
				if (mBeforSeekSalePosition == -1) {
					// A normal page result, which may be null.
					updateListData((TcGroup) msg.obj,false);
				} else {
					if (msg.obj != null && !((TcGroup) msg.obj).isEmpty()) {
						mTcMySeekCarAdapter.addData(mBeforSeekSalePosition, (TcGroup) msg.obj);
						// Recomputes pageCount from the new ItemCount. curPageIndex is left
						// unchanged because this page was already counted.
						updatePage();
					} else {
						((TextView) carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext().getResources().getString(R.string.response_no_data));
						carNoData.setVisibility(View.VISIBLE);
						carData.setVisibility(View.GONE);
						View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
						retry.setVisibility(View.GONE);
					}
					mBeforSeekSalePosition = -1;
				}
			}
		}
	};
	private TcActivity mTcActivity;
	/**
	 * The no-arg constructor leaves mTcActivity null. onAttach or getCurContext fills it in later.
	 */
	public SaleManagerMySale() {
		super();
	}
	public SaleManagerMySale(TcActivity mTcActivity) {
		super();
		this.mTcActivity = mTcActivity;
	}

	
	/**
	 * Sets up the pull-down container, auto-fetching of more rows, a 1 px transparent divider and
	 * the row selector.
	 */
	private void initListView() {
		pullDownView.setOnPullDownListener(new mPullDownListener());
		pullDownView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		listView = pullDownView.getListView();
		listView.setLayoutParams(pullDownView.getLayoutParams());
		pullDownView.enableAutoFetchMore(true, 0);
		listView.setDivider(getCurContext().getResources().getDrawable(
				R.color.transparent));
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.common_list_item_selector);
		pullDownView.notifyDidDataLoad(false);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(mTcActivity==null){
			mTcActivity = getCurContext();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only when there are no rows yet, so coming back to a fragment that already has
		// data keeps its list.
		if(mTcMySeekCarAdapter==null || mTcMySeekCarAdapter.getCount()<=0){
			mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 triggers a full refresh from page 1.
		if(resultCode==1){
			getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
			loadData(true);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root =inflater.inflate(R.layout.seek_sale_layout, null);
		carNoData = root.findViewById(R.id.seek_sale_car_nodata);
		carData = root.findViewById(R.id.seek_sale_car_data);
		TextView bottomBtn = (TextView) root.findViewById(R.id.seek_sale_bottom_text);
		bottomBtn.setText("发布急售");
		((View)bottomBtn.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					getCurContext().VerifyOperation(2);
			}
		});
		// 每个新视图的列表都要初始化, 并显示已有的数据
		pullDownView = (PullDownView) root.findViewById(R.id.seek_sale_car_list);
		initListView();
		// A view built again gets the existing adapter back, and its rows reappear without a new
		// request.
		if(mTcMySeekCarAdapter!=null){
			listView.setAdapter(mTcMySeekCarAdapter);
		}
		return root;
	}
	
	
	/**
	 * Null or empty input shows the empty state. showNetError decides whether the retry button is
	 * visible. Otherwise the adapter is created on first use, cleared when curPageIndex is 0, and
	 * given the page. Example: a refresh sets curPageIndex to 0, so this clears the adapter,
	 * appends page 1 and leaves curPageIndex at 1. A later load-more then asks for page 2.
	 */
	private  void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars,boolean showNetError) {
		if(mTcSeekSaleCars==null || mTcSeekSaleCars.isEmpty()){
			pullDownView.notifyDidRefresh(true);
			View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
			if(showNetError){
				retry.setVisibility(View.VISIBLE);
				retry.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadData(true);
					}
				});
			}else{
				retry.setVisibility(View.GONE);
			}
			((TextView) carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext().getResources().getString(R.string.response_no_data));
			carNoData.setVisibility(View.VISIBLE);
			carData.setVisibility(View.GONE);
		}else{
			carNoData.setVisibility(View.GONE);
			carData.setVisibility(View.VISIBLE);
			pullDownView.notifyDidRefresh(true);
			if(mTcMySeekCarAdapter==null){
				mTcMySeekCarAdapter = new TcMySeekCarAdapter(getCurContext(),mItemBtnClickListener,true,R.layout.seek_car_my_item_layout);
				listView.setAdapter(mTcMySeekCarAdapter);
			}
			if(curPageIndex==0){
				mTcMySeekCarAdapter.clearData();
			}
			curPageIndex++;
			mTcMySeekCarAdapter.addData(mTcSeekSaleCars);
			updatePage();
		}
	}

	private void updatePage() {
		// This is the ceiling of ItemCount / 30. Example: 61 gives 2, plus 1 for the remainder, so
		// 3 pages.
		pageCount = ItemCount / 30;
		if (ItemCount % 30 > 0) {
			pageCount++;
		}
		if(pageCount == 1){
			pullDownView.enableLoadMore(false);
		}else {
			// Passes true to notifyDidLoadMore once curPageIndex reaches pageCount, and false
			// while pages remain.
			if (curPageIndex >= pageCount) {
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore(true);
			} else {
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore( false);
			}
		}
	}
	
	/**
	 * When offline, posts the error text, which leads to the no-data view or the keep-rows toast.
	 * Otherwise the Task's source element is the Boolean isRefresh, which tells handleTask this is
	 * a list load and whether to reset paging. A refresh always asks for page 1. A load-more asks
	 * for curPageIndex + 1.
	 */
	public void loadData(boolean isRefresh) {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		} else {
			int pageIndex = curPageIndex + 1;
			if(isRefresh){
				pageIndex = 1;
			}
			String requestUrl = "pageindex="+pageIndex+"&pagesize=30";
			TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
			if(mTcUser!=null){
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			requestUrl = TcServerApi.getRequestUrl("http://api.carsale.example/api/GetSaleList", requestUrl);
			Task mTask = new Task(Boolean.valueOf(isRefresh),requestUrl, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}

	}
	public void retryData() {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		} else {
			// Asks for curPageIndex itself, the page worked out in the delete branch, and tags the
			// Task "retry" so its result is spliced in, not appended.
			String requestUrl = "pageindex="+curPageIndex+"&pagesize=30";
			TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
			if(mTcUser!=null){
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			requestUrl = TcServerApi.getRequestUrl("http://api.carsale.example/api/GetSaleList", requestUrl);
			Task mTask = new Task("retry",requestUrl, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}
	
	/**
	 * When offline, posts false, which shows the failure toast. The endpoint URL is used as the
	 * Task source, and handleTask compares against it to choose how to parse the reply.
	 */
	private void restarSaleInfo(int sId) {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = false;
			mUIHandler.sendMessage(msg);
		} else {
			String requestUrl = "type=2&bid="+sId;
			requestUrl = TcServerApi.getRequestUrl("http://api.carsale.example/api/UpdateBuyAndSellItem", requestUrl);
			Task mTask = new Task("http://api.carsale.example/api/UpdateBuyAndSellItem",requestUrl, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}
	
	private void delSaleInfo(int sId) {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = false;
			mUIHandler.sendMessage(msg);
		} else {
			// Unlike restart, delete sends "buyId" and adds the member id when a user is signed
			// in.
			String requestUrl = "type=2&buyId="+sId;
			TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
			if(mTcUser!=null){
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			requestUrl = TcServerApi.getRequestUrl("http://api.carsale.example/api/UpdateBuyInfoStatus", requestUrl);
			Task mTask = new Task("http://api.carsale.example/api/UpdateBuyInfoStatus",requestUrl, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}

	@Override
	public void handleTask(Task task, final int operation) {
		final Object srcElement = task.getSrcElement();
		switch (operation) {
		case IEvent.OP_SUCCESS:
		case IEvent.OP_TOKEN:
			final String t = task.getResponseResult().toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = mUIHandler.obtainMessage(SHOW_DATA);
					// The instanceof check is evaluated first, so a Boolean source never reaches
					// equals.
					msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
					JSONObject jo = null;
					try {
						jo = new JSONObject(t);
						if(srcElement.equals("http://api.carsale.example/api/UpdateBuyInfoStatus")){
							boolean isSuccess = false;
							if(jo.has("Success")){
								// A missing "Success" field counts as failure.
								isSuccess = jo.getBoolean("Success");
							}
							if(jo.has("Message")){
								responseMessage = jo.getString("Message");
							}
							msg.obj = isSuccess;
						}else if(srcElement.equals("http://api.carsale.example/api/UpdateBuyAndSellItem")){
							boolean isSuccess = false;
							if(jo.has("Success")){
								isSuccess = jo.getBoolean("Success");
							}
							if(jo.has("Message")){
								responseMessage = jo.getString("Message");
							}
							msg.obj = isSuccess;
						}else if(srcElement.equals("retry")){
							ItemCount = jo.optInt("ItemCount");
							TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify.comsume(new GroupParser(new TcSeekSaleCarParser()), t);
							// Null here sends the handler down the no-data branch, because
							// mBeforSeekSalePosition is not -1 during a retry.
							if(mTcSeekSaleCars==null || mTcSeekSaleCars.isEmpty()){
								msg.obj = null;
							}else{
								TcGroup<TcSeekSaleCar> mBeforeSeekSaleCars = new TcGroup<TcSeekSaleCar>();
								mTcSeekSaleCars.addAll(0, mBeforeSeekSaleCars);
								msg.obj = mTcSeekSaleCars;
							}
						}else{
							ItemCount = jo.optInt("ItemCount");
							TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify.comsume(new GroupParser(new TcSeekSaleCarParser()), t);
							if(srcElement instanceof Boolean){
								if((Boolean)srcElement){
									if(mTcSeekSaleCars!=null){
										// Set on the worker thread before the message is posted,
										// so updateListData sees 0 and clears the old rows.
										curPageIndex = 0;
									}
								}
							}
							msg.obj = mTcSeekSaleCars;
						}
					} catch (AMarsException ae) {
						// Parse errors are shown only in debug builds. The message is still sent
						// with its default obj.
						if (TcConstant.DEBUG) {
							getCurContext().showToastInThread(ae.getMessage());
						}
					} catch (JSONException je) {
						if (TcConstant.DEBUG) {
							getCurContext().showToastInThread(je.getMessage());
						}
					}
					// The result is posted first, then the progress dialog is dismissed.
					mUIHandler.sendMessage(msg);
					getCurContext().removeProgressDialog();
				}
			}).start();
			break;
		case IEvent.OP_FAIL:
		case IEvent.OP_CANCEL:
			// Failure and cancel use the same default mapping as a parse error, but are posted at
			// once without a worker thread.
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
			mUIHandler.sendMessage(msg);
			getCurContext().removeProgressDialog();
			break;
		default:
			break;
		}

	}

	
	/**
	 * Pulling down refreshes from page 1. Load-more asks for the next page.
	 */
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
		// A tab click always reloads, even when rows are already shown.
		mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	/**
	 * Returns the cached activity while it is not finishing. Otherwise it caches getActivity() if
	 * attached, and falls back to the old value, which may be finishing or null.
	 */
	private TcActivity getCurContext(){
		if(mTcActivity!=null&&!mTcActivity.isFinishing()){
			return mTcActivity;
		}
		if(getActivity()!=null){
			mTcActivity = (TcActivity) getActivity();
		}
		return mTcActivity;
	}

}
