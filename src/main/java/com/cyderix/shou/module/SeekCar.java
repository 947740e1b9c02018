/*
 * Shows a paged list of wanted-car posts, filtered by city, brand, series and model, and lets a
 * logged-in user call a poster or add a post to favorites. A load runs through mUIHandler
 * (SHOW_PROGRESS, then LOAD_DATA after a delay) into loadData, which sends a GET Task owned by
 * this fragment. handleTask parses the reply on a worker thread and posts a SHOW_DATA message,
 * whose obj type picks the favorite result, the error text or list rows. curPageIndex, ItemCount
 * and collectBID are shared between click handlers, the parse thread and the UI-thread list
 * updates.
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
import com.cyderix.shou.common.adapter.TcSeekCarAdapter;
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

public class SeekCar extends Fragment implements IEventHandler,
		ITabClickListener {

	private View carNoData;
	private View carData;
	private PullDownView pullDownView;
	private ScrollOverListView listView;
	private TcSeekCarAdapter mTcSeekCarAdapter;
	
	private String mCurCityID; // 当前城市
	private String mbID; // 品牌ID
	private String mSerialID; // 车系ID
	private String mCarID; // 车型ID

	/**
	 * Message code for showing the progress dialog and scheduling a load; mUIHandler also handles
	 * LOAD_DATA and SHOW_DATA.
	 */
	public static final int SHOW_PROGRESS = 0;
	public static final String TAG="SeekCar";
	
	/**
	 * Row button handler: without user info it opens the login page, otherwise it reads the row's
	 * TcSeekSaleCar from the view tag. The linkman area opens a phone dialog for the poster's
	 * mobile number, and any other tagged view requests a favorite.
	 */
	private final View.OnClickListener mBtnItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
				getCurContext().toActivity(LoginPage.class);
				return;
			}

			int vId = v.getId();
			TcSeekSaleCar mTcSeekSaleCar = (TcSeekSaleCar) v.getTag();
			if (mTcSeekSaleCar != null) {
				if (vId == R.id.seek_car_item_linkman_parent) {
					((TcApplication) TcApplication.getInstance()).showPhoneDialog(
							getCurContext(),
							LayoutInflater.from(getCurContext()).inflate(R.layout.tc_dialog_phone_layout, null), mTcSeekSaleCar.Mobile);

				} else {
					// Collect equal to 1 means the post is already a favorite, so no request is
					// sent and the user is pointed to their management page instead.
					if(mTcSeekSaleCar.Collect==1){
						getCurContext().showToastInThread("请到我的急求管理中管理");
					}else{
						trackCar(mTcSeekSaleCar.BID);
					}
				}
			}
		}
	};

	/**
	 * Needs pullDownView already found in the new view; the listView field is taken from it here,
	 * so it is replaced on every onCreateView.
	 */
	private void initListView() {
		pullDownView.setOnPullDownListener(new mPullDownListener());
		pullDownView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		listView = (pullDownView).getListView();
		listView.setLayoutParams(pullDownView.getLayoutParams());
		pullDownView.enableAutoFetchMore(true, 0);
		listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.common_list_item_selector);

		pullDownView.notifyDidDataLoad(false);
	}
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them; in that
	 * case mTcActivity is filled lazily by getCurContext.
	 */
	public SeekCar(){
		super();
	}
	
	public SeekCar(TcActivity mTcActivity) {
		this.mTcActivity=mTcActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Caches the attached activity through getCurContext when no activity came from the
		// constructor.
		if(mTcActivity==null){
			getCurContext();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the first showing, or one with an empty list, starts a load.
		if(mTcSeekCarAdapter==null||mTcSeekCarAdapter.getCount()<=0){
			mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}
	
	/**
	 * 点击结果返回
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from a started activity reloads from page 1.
		if (resultCode == 1) {
			loadData(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.seek_sale_layout, null);
		carNoData = v.findViewById(R.id.seek_sale_car_nodata);
		carData = v.findViewById(R.id.seek_sale_car_data);
		TextView bottomBtn=(TextView) v.findViewById(R.id.seek_sale_bottom_text);
		bottomBtn.setText("发布急求");
		((View)bottomBtn.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCurContext().VerifyOperation(1);
			}
		});
		// The list and its pull-down listener are set up on every new view, which is handed the
		// adapter that holds the rows already loaded.
		pullDownView = (PullDownView)v.findViewById(R.id.seek_sale_car_list);
		initListView();
		if(mTcSeekCarAdapter!=null){
			listView.setAdapter(mTcSeekCarAdapter);
		}
		return v;
	}

	/**
	 * 更新列表数据
	 * 
	 * @param mTcSeekSaleCars
	 * @param showNetError
	 */
	private void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars,
			boolean showNetError) {
		// A null or empty group shows the no-data panel, with the retry button only when
		// showNetError is set. Otherwise rows are appended to the lazily created adapter and
		// curPageIndex advances by one.
		if(mTcSeekSaleCars==null||mTcSeekSaleCars.isEmpty()){
			pullDownView.notifyDidRefresh(true);
			View retry=carNoData.findViewById(R.id.seek_sale_car_retry);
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
			if (mTcSeekCarAdapter == null) {
				mTcSeekCarAdapter = new TcSeekCarAdapter(getCurContext(), mBtnItemClickListener);
				listView.setAdapter(mTcSeekCarAdapter);
			}
			// curPageIndex is 0 on the first load, or after handleTask reset it for a successful
			// refresh, so old rows are dropped before the new page is added.
			if(curPageIndex==0){
				mTcSeekCarAdapter.clearData();
			}
			curPageIndex++;
			mTcSeekCarAdapter.addData(mTcSeekSaleCars);
			updatePage();
		}
	}
	
	/**
	 * Number of pages appended since the last clear; loadData asks for curPageIndex + 1 when
	 * loading more.
	 */
	private int curPageIndex=0;
	private int pageCount=-1;
	/**
	 * Total row count from the reply's ItemCount field, written on the parse thread before
	 * SHOW_DATA is posted.
	 */
	private int ItemCount;
	private void updatePage(){
		// Pages are 30 rows, matching pagesize in loadData. For example, ItemCount 65 gives 65/30
		// = 2 plus 1 for the remainder 5, so 3 pages, and after 3 loads curPageIndex >= pageCount
		// marks load-more as done.
		pageCount=ItemCount/30;
		if(ItemCount % 30>0){
			pageCount++;
		}
		if (pageCount==1) {
			pullDownView.enableLoadMore(false);
		} else if (curPageIndex >= pageCount) {
			pullDownView.enableLoadMore(true);
			pullDownView.notifyDidLoadMore(true);
		} else {
			pullDownView.enableLoadMore(true);
			pullDownView.notifyDidLoadMore(false);
		}
	}

	/**
	 * Pulling down reloads page 1 and reaching the end fetches the next page.
	 */
	private final class mPullDownListener implements
			PullDownView.OnPullDownListener {
		@Override
		public void onRefresh() {
			loadData(true);
		}
		@Override
		public void onLoadMore() {
			loadData(false);
		}
	}

	/**
	 * Changes only the city; brand, series and model filters keep their earlier values.
	 */
	public void updateLoadParams(String mCurCityID) {
		this.mCurCityID = mCurCityID;
	}

	public void updateLoadParams(String mCurCityID, String mbID, String mSerialID,
			String mCarID) {
		this.mCurCityID = mCurCityID;
		this.mbID = mbID;
		this.mSerialID = mSerialID;
		this.mCarID = mCarID;
	}
	
	/**
	 * The dialog shown here is removed by the offline branch of loadData or by handleTask.
	 */
	public void loadData(boolean isRefresh,boolean showProgress) {
		if(showProgress){
			getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
		}
		loadData(isRefresh);
	}

	public void loadData(boolean isRefresh) {
		// Offline, the error text goes through the same SHOW_DATA String path as a failed request.
		if (!TcApplication.isNetworkAvailable(getCurContext())) {
			getCurContext().removeProgressDialog();
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			msg.obj = error_net;
			mUIHandler.sendMessage(msg);
		} else {
			// For example, curPageIndex 2 requests pageindex 3, while a refresh always requests 1.
			int pageIndex = curPageIndex + 1;
			if (isRefresh) {
				pageIndex = 1;
			}
			String url="http://api.carapp.example/api/GetBuyList";
			String paramStr = "cityId=" + mCurCityID + "&pageindex=" + pageIndex + "&pagesize=30";
			// Empty filter ids are left out of the query.
			if (!TextUtils.isEmpty(mbID)) {
				paramStr += "&mBrandId=" + mbID;
			}
			if (!TextUtils.isEmpty(mSerialID)) {
				paramStr += "&seriesId=" + mSerialID;
			}
			if (!TextUtils.isEmpty(mCarID)) {
				paramStr += "&carTypeId=" + mCarID;
			}
			TcUser mTcUser=((TcApplication)TcApplication.getInstance()).getUserInfo();
			// memberId is sent only when a user is logged in.
			if (mTcUser!=null) {
				paramStr += "&memberId=" + mTcUser.EuId;
			}
			url = TcServerApi.getRequestUrl(url, paramStr);
			// handleTask tells list loads from favorite requests by the source element: a Boolean
			// refresh flag here, the favorite address string in trackCar.
			Task mTask = new Task(isRefresh, url, null);
			mTask.setOwner(this);
			mTask.setType("get");
			mTask.execute();
		}
	}

	public static final int LOAD_DATA=1;
	public static final int SHOW_DATA=2;
	
	/**
	 * A String obj in a SHOW_DATA message marks a failed or offline load.
	 */
	private final String error_net="您的设备未能连接网络,请稍候重试...";
	private final Handler mUIHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==SHOW_PROGRESS){
				getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
		    	// The 500 ms delay lets the progress dialog appear before the request starts.
		    	// LOAD_DATA asks for page 1.
		    	mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
			}else if(msg.what==LOAD_DATA){
				loadData(true);
			}else {
				// The type of obj picks the path. A Boolean is a favorite result, a String is the
				// offline or failed-load message (the retry button, or a toast while rows are
				// shown), and anything else, including null, is list data.
				if(msg.obj instanceof Boolean){
					// On success the row with collectBID is marked as a favorite, and collectBID
					// is reset to -1.
					if((Boolean)msg.obj){
						getCurContext().showToastInThread("收藏成功");
						if(mTcSeekCarAdapter!=null){
							mTcSeekCarAdapter.updateSeekCollectState(collectBID);
						}
						collectBID=-1;
					}else{
						getCurContext().showToastInThread("抱歉，收藏失败");
					}
				}else if(msg.obj instanceof String){
					// 已显示的数据留在列表上; 刷新成功前不再自动加载更多
					if(carData.getVisibility()==View.VISIBLE&&mTcSeekCarAdapter!=null&&!mTcSeekCarAdapter.isEmpty()){
						getCurContext().showToastInThread("数据加载失败,请稍后再试");
						pullDownView.notifyDidRefresh(true);
						pullDownView.enableLoadMore(false);
					}else{
						updateListData(null, true);
					}
				}else{
					updateListData(((TcGroup<TcSeekSaleCar>) msg.obj), false);
				}
			}
	    }
	};
	
	@Override
	public void handleTask(final Task task, int operation) {
		final Object srcElement = task.getSrcElement();
		switch (operation) {
		case IEvent.OP_SUCCESS:
		case IEvent.OP_TOKEN:
			// A token result is parsed the same way as a success.
			final String t=task.getResponseResult().toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Parsing runs off the UI thread and the result goes back through mUIHandler.
					// If parsing throws, a favorite posts false and a list load the failed-load
					// message, which shows the retry button (a toast while rows are shown).
					Message msg = mUIHandler.obtainMessage(SHOW_DATA);
					msg.obj = srcElement instanceof Boolean ? error_net : false;
					JSONObject jo;
					try {
						jo = new JSONObject(t);
						if(srcElement instanceof String&&srcElement.equals("http://api.carapp.example/api/AddBuyAndSellFavorite")){//收藏
							boolean isSuccess=false;
							if(jo.has("Success")){
								isSuccess=jo.getBoolean("Success");
							}  
							msg.obj=isSuccess;
						}else{
							// optInt gives 0 when the field is missing, which makes updatePage
							// compute 0 pages.
							ItemCount = jo.optInt("ItemCount");
							TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) JSONVerify.comsume(
									new GroupParser(new TcSeekSaleCarParser()), t);
							if (srcElement instanceof Boolean) {
								// Only a refresh whose parse gave a group resets curPageIndex, so
								// a failed refresh keeps the rows and page count already shown.
								if ((Boolean) srcElement && mTcSeekSaleCars != null) {// 刷新清除原缓存
									curPageIndex = 0;
								}
							}
							msg.obj = mTcSeekSaleCars;
						}
					} catch (AMarsException ae) {
						if(TcConstant.DEBUG){
							getCurContext().showToastInThread(ae.getMessage());
						}
					} catch (JSONException je) {
						if(TcConstant.DEBUG){
							getCurContext().showToastInThread(je.getMessage());
						}
					}
					mUIHandler.sendMessage(msg);
					// The dialog is removed after the result is posted, whatever the parse
					// outcome.
					getCurContext().removeProgressDialog();
				}
			}).start();
			break;
		// A failed favorite posts false for the failure toast; a failed list load posts the error
		// text.
		case IEvent.OP_FAIL:
		case IEvent.OP_CANCEL:
			Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			if(srcElement instanceof String&&srcElement.equals("http://api.carapp.example/api/AddBuyAndSellFavorite")){
				msg.obj=false;
			}else{
				msg.obj = error_net;
			}
			mUIHandler.sendMessage(msg);
			getCurContext().removeProgressDialog();
			break;
		}
	}

	@Override
	public void onLoadData(View tabView) {
		// A tab click starts the same progress-then-reload sequence as onActivityCreated.
		mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	private TcActivity mTcActivity;
	/**
	 * Returns the cached activity while it is not finishing, else refreshes it from getActivity.
	 * When detached, it returns whatever was cached before, which may be null or a finishing
	 * activity.
	 */
	private TcActivity getCurContext() {
		if(this.mTcActivity!=null&&!this.mTcActivity.isFinishing()){
			return this.mTcActivity;
		}
		if(getActivity()!=null){
			this.mTcActivity=(TcActivity)getActivity();
		}
		return this.mTcActivity;
	}
	
	/**
	 * Id of the post awaiting a favorite result; it is 0 until the first request.
	 */
	private int collectBID;
	/**
	 * Called only from the row listener after its hasUserInfo check, so user info is expected
	 * here.
	 */
	private void trackCar(int BID) {
		collectBID=BID;
		TcUser mTcUser = ((TcApplication) TcApplication.getInstance()).getUserInfo();

		String evuId=mTcUser.EuId;
		String url="http://api.carapp.example/api/AddBuyAndSellFavorite";
		String paramStr="id="+BID+"&Memberid="+evuId+"&type=1";
		url = TcServerApi.getRequestUrl(url, paramStr);

		// The favorite address string is the source element that handleTask matches to treat the
		// reply as a favorite result.
		Task mTask = new Task("http://api.carapp.example/api/AddBuyAndSellFavorite", url, null);
		mTask.setOwner(this);
		mTask.setType("get");
		mTask.execute();
	}
}
