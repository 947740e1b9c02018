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
import com.cyderix.shou.common.adapter.TcSaleCarAdapter;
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

public class SaleManagerSaleCollection extends Fragment implements IEventHandler,ITabClickListener{
	
	public static final String TAG = "SaleManagerSaleCollection";
	public static final int SHOW_PROGRESS 	= 0x000;
	public static final int LOAD_DATA 		= 0x001;
	public static final int SHOW_DATA 		= 0x002;
	
	private View carNoData;
	private View carData;
	private PullDownView pullDownView;
	private ScrollOverListView listView;
	
	private TcSaleCarAdapter mTcSaleCarAdapter;
	private TcActivity mTcActivity;
	
	private int operationSid = -1;
	private String responseMessage;//服务器返回消息
	private int ItemCount;//服务器返回车源总数
	

	/**
	 * Used when the system recreates the fragment. onAttach then fills mTcActivity from the host.
	 */
	public SaleManagerSaleCollection() {
		super();
	}

	public SaleManagerSaleCollection(TcActivity mTcActivity) {
		super();
		this.mTcActivity=mTcActivity;
	}
	/**
	 * 被删除条目在列表中的位置
	 */
	private int mBeforSeekSalePosition=-1;
	
	private final View.OnClickListener mItemBtnClickListener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			final TcSeekSaleCar item = (TcSeekSaleCar) v.getTag();
			if (v.getId() == R.id.business_car_item_collection) {
						getCurContext().showAlert("提示", "您确定要删除此信息?",new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The position is recorded before the delete request so the reload
								// that follows a successful delete can be put back at that spot.
								mBeforSeekSalePosition = mTcSaleCarAdapter.getSpeicalPosition(item.SID);
								delSaleInfo(item.SID);
								operationSid = item.SID;
								getCurContext().removeDialog(TcConstant.DIALOGCENTER);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getCurContext().removeDialog(TcConstant.DIALOGCENTER);
							}
						});
			} else {
				Intent toIntent =new Intent(getCurContext(),SaleCarDetailPage.class);
				toIntent.putExtra("car_info_id", item.SID);
				toIntent.putExtra("car_info_collect", true);
				getCurContext().startActivity(toIntent);
			}
		}
	};
	
	private void initListView() {
		pullDownView.setOnPullDownListener(new mPullDownListener());
		pullDownView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listView = pullDownView.getListView();
		listView.setLayoutParams(pullDownView.getLayoutParams());
		
		pullDownView.enableAutoFetchMore(true, 0);
		listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.common_list_item_selector);
		pullDownView.notifyDidDataLoad(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (mTcActivity==null) {
			mTcActivity=getCurContext();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only when nothing is shown yet, so running this again with a filled adapter does
		// not reload.
		if (mTcSaleCarAdapter == null || mTcSaleCarAdapter.getCount() <= 0) {
			mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 triggers a full refresh. Other codes are ignored.
		switch (resultCode) {
			case 1: {
				loadData(true);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.seek_sale_layout, null);
		carNoData = root.findViewById(R.id.seek_sale_car_nodata);
		carData = root.findViewById(R.id.seek_sale_car_data);
		
		TextView bottomText = (TextView) root.findViewById(R.id.seek_sale_bottom_text);
		bottomText.setVisibility(View.GONE);
	
		// Each new view's list is set up and shown the rows already held.
		pullDownView = (PullDownView) root.findViewById(R.id.seek_sale_car_list);
		initListView();
		if (mTcSaleCarAdapter != null) {
			listView.setAdapter(mTcSaleCarAdapter);
		}
		return root;
	}
	
	
	private void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars,boolean showNetError) {
		if (mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty()) {
			carNoData.setVisibility(View.GONE);
			carData.setVisibility(View.VISIBLE);
			pullDownView.notifyDidRefresh(true);
			if (mTcSaleCarAdapter == null) {
				mTcSaleCarAdapter = new TcSaleCarAdapter(getCurContext(),mItemBtnClickListener,true);
				listView.setAdapter(mTcSaleCarAdapter);
			}
			// A curPageIndex of 0 marks a fresh load, so the adapter is emptied before the page is
			// added. After each non-empty page, curPageIndex counts the pages held.
			if (curPageIndex == 0) {
				mTcSaleCarAdapter.clearData();
			}
			curPageIndex ++;
			mTcSaleCarAdapter.addData(mTcSeekSaleCars);
			updatePage();
		} else {
			pullDownView.notifyDidRefresh(true);
			View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
			// Only the offline case offers the retry button, and it reloads from page 1.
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
	
	private int curPageIndex = 0;
	private int pageCount = -1;
	private void updatePage(){
		// Rounds up: 61 items at 30 per page give 2 full pages plus 1, so pageCount is 3. The 30
		// here must match the pagesize sent in the requests.
		pageCount = ItemCount / 30;
		if(ItemCount % 30 > 0){
			pageCount++;
		}
		if(pageCount == 1){
			pullDownView.enableLoadMore(false);
		}else{
			// Once curPageIndex reaches pageCount every page has been fetched, and
			// notifyDidLoadMore receives true. Otherwise it receives false.
			if(curPageIndex >= pageCount){
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore(true);
			}else{
				pullDownView.enableLoadMore(true);
				pullDownView.notifyDidLoadMore(false);
			}
		}
	}
	
	public void loadData(boolean isRefresh) {
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		}else{
			// A refresh always asks for page 1. Load-more asks for the page after the last one
			// held.
			int pageIndex = curPageIndex + 1;
			if(isRefresh){
				pageIndex = 1;
			}
			String requestUrl = "pageindex=" + pageIndex + "&pagesize=30";
			TcUser mTcUser=((TcApplication)TcApplication.getInstance()).getUserInfo();
			if (mTcUser!=null) {
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			
			requestUrl = TcServerApi.getRequestUrl("http://app.example/api/GetSaleCollect",requestUrl);

			Task mTask = new Task(isRefresh,requestUrl,null);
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
		}else{
			// Unlike loadData, this requests curPageIndex itself, reloading a page already held
			// instead of the next one.
			String requestUrl = "pageindex=" + curPageIndex + "&pagesize=30";
			TcUser mTcUser=((TcApplication)TcApplication.getInstance()).getUserInfo();
			if (mTcUser!=null) {
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			
			requestUrl = TcServerApi.getRequestUrl("http://app.example/api/GetSaleCollect",requestUrl);

			Task mTask = new Task("retry",requestUrl,null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}
	
	private void delSaleInfo(int sId){
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = false;
			mUIHandler.sendMessage(msg);
		}else{
			String requestUrl = "type=2&buyId="+sId;
			TcUser mTcUser=((TcApplication)TcApplication.getInstance()).getUserInfo();
			if (mTcUser!=null) {
				requestUrl += "&memberId="+mTcUser.EuId;
			}
			requestUrl = TcServerApi.getRequestUrl("http://app.example/api/DeleteBuyAndSaleItem",requestUrl);
			Task mTask = new Task("http://app.example/api/DeleteBuyAndSaleItem",requestUrl,null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}
	
	private final Handler mUIHandler = new Handler() {
		// Messages are routed by the type of obj. A Boolean is a delete result, a String is the
		// offline or failed-load notice, and anything else is a parsed page or null.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_PROGRESS) {
				getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
				// The 500 ms delay lets the progress dialog appear before the request, which
				// asks for page 1.
				mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500L);
			} else if (msg.what == LOAD_DATA) {
				loadData(true);
			} else if(msg.obj instanceof Boolean){
				if((Boolean)msg.obj){
					getCurContext().showToastInThread("恭喜，操作成功");
					
					if (operationSid!=-1) {
						// retryData reloads the page that held the deleted item; the position is
						// where that page starts in the list.
						curPageIndex=(mBeforSeekSalePosition+1)/30+1;
						// ItemCount is still the total from before the delete. A remainder of 1
						// with the item on the last page means that page held only it. For
						// example, 31 items fill 2 pages but 30 fill 1, so curPageIndex drops
						// from 2 to 1 and that page replaces the rows from its start.
						if (ItemCount%30==1 && curPageIndex==pageCount && curPageIndex>1) {
							curPageIndex=curPageIndex-1;
							mBeforSeekSalePosition=Math.max(0, (curPageIndex-1)*30-1);
						}
						retryData();
					}
				} else {
					mBeforSeekSalePosition=-1;
					if (TextUtils.isEmpty(responseMessage)) {
						getCurContext().showToastInThread("抱歉，操作失败");
					}else{
						getCurContext().showToastInThread(responseMessage);
					}
				}
				// Cleared after every delete result, success or not, so only a later delete can
				// trigger retryData, and a later failure without a message is not told this one's.
				operationSid =-1;
				responseMessage=null;
			} else if (msg.obj instanceof String) {//网络不可用
				mBeforSeekSalePosition=-1;
				// 已显示的数据留在列表上; 刷新成功前不再自动加载更多
				if(carData.getVisibility()==View.VISIBLE&&mTcSaleCarAdapter!=null&&!mTcSaleCarAdapter.isEmpty()){
					getCurContext().showToastInThread("数据加载失败,请稍后再试");
					pullDownView.notifyDidRefresh(true);
					pullDownView.enableLoadMore(false);
				}else{
					updateListData(null,true);
				}
			} else {
				// After a delete, the reloaded page replaces the rows from the position on
				// instead of being appended. An empty reload shows the no-data view without a
				// retry button. The position is cleared either way.
				if (mBeforSeekSalePosition!=-1) {
					if (msg.obj != null && !((TcGroup<TcSeekSaleCar>)msg.obj).isEmpty()) {
						mTcSaleCarAdapter.addData(mBeforSeekSalePosition, (TcGroup<TcSeekSaleCar>)msg.obj);
						updatePage();
					} else {
						((TextView) carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext().getResources().getString(R.string.response_no_data));
						carNoData.setVisibility(View.VISIBLE);
						carData.setVisibility(View.GONE);
						View retry = carNoData.findViewById(R.id.seek_sale_car_retry);
						retry.setVisibility(View.GONE);
					}
					mBeforSeekSalePosition=-1;
				}else{
					updateListData((TcGroup<TcSeekSaleCar>)msg.obj,false);
				}
			}
		}
	};
	private final String error_net="您的设备未能连接网络,请稍候重试...";

	@Override
	public void handleTask(Task task, int operation) {
			// The first Task constructor argument comes back as the source element and selects how
			// the response is read. It is the delete URL for a delete, "retry" for the reload
			// after a delete, or the Boolean refresh flag from loadData.
			final Object srcElement = task.getSrcElement();
			switch (operation) {
				case IEvent.OP_SUCCESS:
				case IEvent.OP_TOKEN:
					{
						final String responseText = task.getResponseResult().toString();
						// Parsing runs off the UI thread, and the result is always posted to
						// mUIHandler. If parsing throws AMarsException or JSONException, a delete
						// posts false and a list load the failed-load notice.
						new Thread(new Runnable() {
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								Message msg = mUIHandler.obtainMessage(SHOW_DATA);
								msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
								try {
									JSONObject jo = new JSONObject(responseText);
									if(srcElement.equals("http://app.example/api/DeleteBuyAndSaleItem")){
										boolean isSuccess = false;
										if (jo.has("Success")) {
											isSuccess = jo.getBoolean("Success");
										}
										if (jo.has("Message")) {
											responseMessage = jo.getString("Message");
										}
										msg.obj = isSuccess;
									}else if (srcElement.equals("retry")) {
										ItemCount = jo.optInt("ItemCount");
										TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify.comsume(new GroupParser(new TcSeekSaleCarParser()),responseText);
										if(mTcSeekSaleCars!= null && !mTcSeekSaleCars.isEmpty()){
											TcGroup<TcSeekSaleCar> mBeforeSeekSaleCars = new TcGroup<TcSeekSaleCar>();
											mTcSeekSaleCars.addAll(0,mBeforeSeekSaleCars);
											msg.obj = mTcSeekSaleCars;
										}else{
											msg.obj = null;
										}
									} else {
										ItemCount =jo.optInt("ItemCount");
										TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify
												.comsume(new GroupParser(
														new TcSeekSaleCarParser()),
														responseText);
										if (srcElement instanceof Boolean
												&& (Boolean) srcElement) {
											if (mTcSeekSaleCars != null) {
												// A refresh resets the page count so updateListData
												// replaces the list instead of appending to it. A
												// null parse leaves curPageIndex unchanged.
												curPageIndex = 0;
											}
										}
										msg.obj = mTcSeekSaleCars;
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
							
							
						}).start();
					}
					break;
				// OP_FAIL and OP_CANCEL post false for a delete, which toasts the failure and keeps
				// the list, and the failed-load notice for a list load, which shows the no-data
				// view with the retry button (a toast while rows are shown).
				case IEvent.OP_FAIL:
				case IEvent.OP_CANCEL:{
					Message msg = mUIHandler.obtainMessage(SHOW_DATA);
					msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
					mUIHandler.sendMessage(msg);
					getCurContext().removeProgressDialog();
					break;
				}
		}
	}

	@Override
	public void onLoadData(View tabView) {
		mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	/**
	 * Prefers the stored activity unless it is finishing, and otherwise takes the current host. It
	 * can still return a finishing activity, or null, when no host is attached.
	 */
	private TcActivity getCurContext(){
		if (mTcActivity!=null && !mTcActivity.isFinishing()) {
			return mTcActivity;
		} else {
			if (getActivity()!=null) {
				mTcActivity=(TcActivity)getActivity();
			} 
			return mTcActivity;
		}
	}
}
