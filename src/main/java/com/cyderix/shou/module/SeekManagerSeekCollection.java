/*
 * Shows a paged list of TcSeekSaleCar entries in a pull-down list fragment, where each row can be
 * deleted or used to open a phone dialog. loadData, retryData and delSeekInfo build query strings
 * and start Task requests, each tagged by its source element: a Boolean refresh flag, the string
 * "retry", or the delete endpoint string. handleTask parses the reply on a worker thread and posts
 * one message to mUIHandler, which picks the view update from the type of msg.obj. Paging state
 * (curPageIndex, pageCount, ItemCount) and delete state (operationBID, mBeforSeekSalePosition,
 * responseMessage) are shared across these steps. After a successful delete, the page that held
 * the removed row is fetched again and spliced back into the adapter.
 */
package com.cyderix.shou.module;

import android.app.Activity;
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

public class SeekManagerSeekCollection extends Fragment implements IEventHandler, ITabClickListener {

	/**
	 * Activity used for dialogs, toasts and resources; it is set by the constructor or filled
	 * lazily by getCurContext from getActivity().
	 */
	private TcActivity mTcActivity;
    public static final String TAG = "SeekManagerSeekCollection";

	public SeekManagerSeekCollection() {
    }
    
    public SeekManagerSeekCollection(TcActivity mContext) {
        this.mTcActivity = mContext;
    }
    
    /**
    *以下是界面更新标记
    */
	public static final int SHOW_PROGRESS = 0;	
	/**
	 * LOAD_DATA is posted 500 ms after SHOW_PROGRESS so the progress dialog is up before the first
	 * page is requested.
	 */
	public static final int LOAD_DATA = 1;
	/**
	 * SHOW_DATA is the what-code of every result message, but handleMessage ignores it and
	 * branches only on the type of msg.obj.
	 */
	public static final int SHOW_DATA = 2;
	
	/**
	 * Besides being the toast text, this String value marks a failed list load, because the
	 * handler routes any String obj to its error branch.
	 */
	private final String error_net = "您的设备未能连接网络,请稍候重试...";
	/**
	 * 界面更新Handler
	 */
	private final Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Dispatch order matters: Boolean results (delete outcome) are tested before String
            // (list load error), and anything else is treated as a TcGroup or null list page.
            if (msg.what == SHOW_PROGRESS) {
                getCurContext().showProgressDialog(getCurContext().getString(R.string.progressing));
                mUIHandler.sendEmptyMessageDelayed(LOAD_DATA, 500);
            }else if(msg.what == LOAD_DATA){
            	loadData(true);
            }else if(msg.obj instanceof Boolean){
                if((Boolean)msg.obj){
                	getCurContext().showToastInThread("恭喜，操作成功");
                	// operationBID stays -1 unless a delete was confirmed, so only a delete
                	// success triggers the page reload below.
                	if( operationBID != -1)
                	{
                		// 重新取被删信息所在的页 (mBeforSeekSalePosition 是该页的拼接位置)
                		curPageIndex = (mBeforSeekSalePosition + 1) / 30 + 1;
                		// Example: ItemCount 61 gives pageCount 3, and page 3 holds a single row;
                		// deleting it empties that page, so the code steps back to page 2 and sets
                		// the position to 29, the last slot of page 1.
                		if( ItemCount % 30 == 1 && curPageIndex == pageCount && curPageIndex > 1)
                		{
                			curPageIndex--;
                			mBeforSeekSalePosition = Math.max(0, (curPageIndex - 1) * 30 - 1);
                		}
                		
                		retryData();
                	}
                }else{
                	// A failed delete must not leave a splice position behind, or the next list
                	// reply would be inserted instead of appended.
                	mBeforSeekSalePosition = -1;
                	if(TextUtils.isEmpty(responseMessage)){                		
                		getCurContext().showToastInThread("抱歉，操作失败");
                	}else{
                		getCurContext().showToastInThread(responseMessage);
                	}
                }
                operationBID = -1;
                responseMessage = null;
            }else if(msg.obj instanceof String){
            	mBeforSeekSalePosition = -1;
            	// 已显示的数据留在列表上; 刷新成功前不再自动加载更多
            	if(carData.getVisibility()==View.VISIBLE&&mTcMySeekCarAdapter!=null&&!mTcMySeekCarAdapter.isEmpty()){
            		getCurContext().showToastInThread("数据加载失败,请稍后再试");
            		pullDownView.notifyDidRefresh(true);
            		pullDownView.enableLoadMore(false);
            	}else{
            		updateListData(null, true);
            	}
            }else{
            	// -1 means a normal refresh or load-more page. Any other value means this is the
            	// reply to retryData after a delete and must be inserted at that position.
            	if( mBeforSeekSalePosition == -1)
            	{            		
            		updateListData((TcGroup<TcSeekSaleCar>)msg.obj, false);
            	}
            	else if( msg.obj == null || ((TcGroup<TcSeekSaleCar>)msg.obj).isEmpty())
            	{
    				((TextView)carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext().getResources().
    						getString(R.string.response_no_data));
    				carNoData.setVisibility(View.VISIBLE);
    				carData.setVisibility(View.GONE);            				
    				View retryButton = carNoData.findViewById(R.id.seek_sale_car_retry);
    				retryButton.setVisibility(View.GONE);            	
            	}
            	else
            	{
            		// Inserts the refetched page at the remembered position, then recomputes
            		// paging from the ItemCount parsed with this reply.
            		mTcMySeekCarAdapter.addData(mBeforSeekSalePosition, (TcGroup<TcSeekSaleCar>)msg.obj);
            		updatePage();
            	}
            	
            	mBeforSeekSalePosition = -1;
            }
        }
    };
	
    /**
    *以下是UI控件
    */
	private PullDownView pullDownView;
	private ScrollOverListView listView;	
	private TcMySeekCarAdapter mTcMySeekCarAdapter;//买车列表适配器
	
	/**
	 * Shown instead of carData when a load returns nothing or fails; its retry button is visible
	 * only for errors.
	 */
	private View carNoData;//无数据或网络错误时显示
	private View carData;//有数据时显示

	
	/**
	 * 适配器按钮点击事件监听器
	 */
	private int operationBID = -1;
	/**
	 * Adapter position captured before a delete; -1 means there is no pending splice. It is reset
	 * after every list or delete outcome.
	 */
	private int mBeforSeekSalePosition = -1;
	/**
	 * Shared by the adapter's row buttons. Each button's tag holds its TcSeekSaleCar row.
	 */
	private final View.OnClickListener mItemBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final TcSeekSaleCar item = (TcSeekSaleCar) v.getTag();
			// The restar button deletes after confirmation, and every other tagged button opens
			// the phone dialog for the row's Mobile.
			if( v.getId() == R.id.seek_car_my_item_restar)
			{
				getCurContext().showAlert("提示", "您确定要删除此信息?", 
					  new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is recorded before the request so the reloaded page can
							// be spliced back where the deleted row was.
							mBeforSeekSalePosition = mTcMySeekCarAdapter.getSpeicalPosition(true, item.BID);							
							delSeekInfo(item.BID);
							operationBID = item.BID;
							getCurContext().removeDialog(TcConstant.DIALOGCENTER);
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getCurContext().removeDialog(TcConstant.DIALOGCENTER);
						}
					});
			}
			else
			{
				((TcApplication)TcApplication.getInstance()).showPhoneDialog(getCurContext(), LayoutInflater.from(getCurContext()).
						inflate(R.layout.tc_dialog_phone_layout, null), item.Mobile);
			}
		}
	};
	
	/**
	 * Number of pages already shown. It is 0 before any data or after a successful refresh reply,
	 * and updateListData then clears the adapter before adding.
	 */
	private int curPageIndex = 0;//当前页码
	private int pageCount = -1;//总页数
	/**
	 * Total row count reported by the server, used with the page size of 30 to derive pageCount.
	 */
	private int ItemCount;//项数
	/**
	 * Server message from the last delete reply, shown on failure in place of the default text,
	 * and cleared once that result is handled.
	 */
	private String responseMessage;
	
    private final class mPullDownListener implements PullDownView.OnPullDownListener{
        /**
         * 重新获取记录,获取最新记录
         */
		@Override
		public void onRefresh() {
			// A pull-down refresh always requests page 1; load-more requests the page after
			// curPageIndex.
			loadData(true);
		}
        
		@Override
		public void onLoadMore() {
			loadData(false);
		}
    };
    
    private void initListView(){	   	
    	
    	pullDownView.setOnPullDownListener(new mPullDownListener());    	
    	pullDownView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	listView = pullDownView.getListView();	    
    	listView.setLayoutParams(pullDownView.getLayoutParams());
		pullDownView.enableAutoFetchMore(true,0);
    	
    	listView.setDivider(getCurContext().getResources().getDrawable(R.color.transparent));
    	listView.setDividerHeight(1);
    	listView.setSelector(R.drawable.common_list_item_selector);
    	
    	// Runs on every new view, so the pull-down state starts fresh even when an existing
    	// adapter is reattached.
    	pullDownView.notifyDidDataLoad(false);
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When the no-argument constructor was used, the activity is cached here through
		// getCurContext.
		if (mTcActivity == null) {
			getCurContext();
		}
 	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The first load starts only when no rows are held, so a recreated view keeps its existing
        // data without a network call.
        if (mTcMySeekCarAdapter == null || mTcMySeekCarAdapter.getCount() <= 0) {
            mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.seek_sale_layout, null);        		
        carNoData = root.findViewById(R.id.seek_sale_car_nodata);        
		carData = root.findViewById(R.id.seek_sale_car_data);
		((TextView)(root.findViewById(R.id.seek_sale_bottom_text))).setVisibility(View.GONE);
		
		// 每个新视图的列表都要初始化, 并显示已有的数据
		pullDownView = (PullDownView)root.findViewById(R.id.seek_sale_car_list);
		// onCreateView runs again for each new view, so the existing adapter is bound to the new
		// ListView here.
		initListView();
		if( mTcMySeekCarAdapter != null)
		{
			listView.setAdapter(mTcMySeekCarAdapter);
		}
        return root;
	}	
	
	/**
     * 更新列表信息
     */
	private void updateListData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars, boolean showNetError) {
		// null and an empty group take the same path: the no-data view, plus a retry button that
		// reloads page 1 when showNetError is true.
		if (mTcSeekSaleCars == null || mTcSeekSaleCars.isEmpty()) {
			pullDownView.notifyDidRefresh(true);
			View retryButton = carNoData.findViewById(R.id.seek_sale_car_retry);
			if(showNetError){
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        loadData(true);
					}
				});
			}else{
				retryButton.setVisibility(View.GONE);
			}
			((TextView)carNoData.findViewById(R.id.seek_sale_car_tip)).setText(getCurContext().getResources().
					getString(R.string.response_no_data));
			carNoData.setVisibility(View.VISIBLE);
			carData.setVisibility(View.GONE);
		}else{
            carNoData.setVisibility(View.GONE);
            carData.setVisibility(View.VISIBLE);
            pullDownView.notifyDidRefresh(true);
            if (mTcMySeekCarAdapter == null) {
            	mTcMySeekCarAdapter = new TcMySeekCarAdapter(getCurContext(), mItemBtnClickListener, false, R.layout.seek_car_collect_item_layout);
            	listView.setAdapter(mTcMySeekCarAdapter);
            } 
            // Example: the first reply arrives with curPageIndex 0, so old rows are cleared and
            // the counter becomes 1. The next load-more asks for page 2 and raises it to 2.
            if(curPageIndex == 0){
            	mTcMySeekCarAdapter.clearData();
            }
            curPageIndex++;	
            mTcMySeekCarAdapter.addData(mTcSeekSaleCars);
            updatePage();
		}
	}
	
	/**
	 * pageCount is the ceiling of ItemCount / 30. For example, 61 rows give 2 full pages plus 1
	 * row, so 3 pages. Load-more is disabled for a single page, and it is marked finished once
	 * curPageIndex reaches pageCount.
	 */
	private void updatePage(){

        //更新页的状态
        pageCount = ItemCount /30;
        if((ItemCount % 30) > 0){
            pageCount++;
        }
        
        if(pageCount == 1){
        	pullDownView.enableLoadMore(false);
        }else{
        	if(curPageIndex >= pageCount){
    			pullDownView.notifyDidLoadMore(true);
    			pullDownView.enableLoadMore(true);
            }else{
    			pullDownView.notifyDidLoadMore(false);
    			pullDownView.enableLoadMore(true);
            }
        }
	}
	
	public void loadData(boolean isRefresh){
		// Offline, the error String is posted instead of a request, so the handler shows the error
		// view or keeps the current rows.
		if (!TcApplication.isNetworkAvailable(getCurContext())) { 
            getCurContext().removeProgressDialog();
			//发送消息--通知主线程(更新界面)
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
        }else{
            int pageIndex = curPageIndex+1;
            if(isRefresh){//是以新的方式刷新,默认为第第一页
            	pageIndex = 1;
            }             
            // The page size of 30 must match the 30 used in updatePage and in the delete page
            // math.
            String mRequestUrl = "buyType=2&pageindex="+pageIndex+"&pagesize=30";
        	TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
        	if( mTcUser != null)
        	{
        		// memberId is appended only when user info exists. Without it the query carries no
        		// member filter.
        		mRequestUrl += "&memberId=" + mTcUser.EuId;
        	}
    		mRequestUrl = TcServerApi.getRequestUrl("http://api.carapp.example/api/GetSelfBuyList", mRequestUrl);
    		
            // Tagging the task with the refresh flag lets handleTask reset curPageIndex only for
            // refresh replies.
            Task mTask = new Task(Boolean.valueOf(isRefresh), mRequestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
	}
	
	/**
	 * Reloads curPageIndex itself rather than the next page. The handler sets curPageIndex to the
	 * page that held the deleted row before calling this.
	 */
	public void retryData(){
		if (!TcApplication.isNetworkAvailable(getCurContext())) { 
            getCurContext().removeProgressDialog();
			//发送消息--通知主线程(更新界面)
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = error_net;
            mUIHandler.sendMessage(msg);
        }else{
            int pageIndex = curPageIndex;
            String mRequestUrl = "buyType=2&pageindex="+pageIndex+"&pagesize=30";
        	TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
        	if( mTcUser != null)
        	{
        		mRequestUrl += "&memberId=" + mTcUser.EuId;
        	}
    		mRequestUrl = TcServerApi.getRequestUrl("http://api.carapp.example/api/GetSelfBuyList", mRequestUrl);
    		
            // The "retry" tag sends the reply through the splice branch in handleTask and
            // mUIHandler.
            Task mTask = new Task("retry", mRequestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
	}
	
	private void delSeekInfo(int BId)
	{
		// Offline, Boolean false is posted, so the handler shows the delete-failed toast and
		// clears the splice position.
		if (!TcApplication.isNetworkAvailable(getCurContext())) { 
            getCurContext().removeProgressDialog();
			//发送消息--通知主线程(更新界面)
            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
            msg.obj = false;
            mUIHandler.sendMessage(msg);
        }else{             
    		String mRequestUrl = "type=1&buyId=" + BId;
        	TcUser mTcUser = ((TcApplication)TcApplication.getInstance()).getUserInfo();
        	if( mTcUser != null)
        	{
        		mRequestUrl += "&memberId=" + mTcUser.EuId;
        	}    		
    		mRequestUrl = TcServerApi.getRequestUrl("http://api.carapp.example/api/DeleteBuyAndSaleItem", mRequestUrl);
    		
            // The endpoint string is the task's tag, and handleTask compares against it to
            // recognise a delete reply.
            Task mTask = new Task("http://api.carapp.example/api/DeleteBuyAndSaleItem", mRequestUrl, null);
            mTask.setOwner(this);
            mTask.setType("get");
            mTask.execute();
        }
	}
	
	@Override
	public void handleTask(Task task, int operation) {
		final Object srcElement = task.getSrcElement();
		switch (operation) {
			case IEvent.OP_SUCCESS:
			case IEvent.OP_TOKEN:
		        // The response is read on the calling thread, and JSON and group parsing happen on
		        // a new thread that ends by posting to mUIHandler.
		        final String t = task.getResponseResult().toString();
		        new Thread(new Runnable(){
					@Override
					public void run() {
						Message msg = mUIHandler.obtainMessage(SHOW_DATA);
			        	// The default result is what gets posted if parsing throws: the error
			        	// String for list loads, or Boolean false for a delete.
			        	msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
			        	try {
			        		JSONObject jo = new JSONObject(t);
			        		if(srcElement.equals("http://api.carapp.example/api/DeleteBuyAndSaleItem"))
			        		{
			        			boolean isSuccess = false;
			        			if (jo.has("Success")) {
			        				isSuccess = jo.getBoolean("Success");
			        			}
			        			if (jo.has("Message")) {
			        				responseMessage = jo.getString("Message");
			        			}
			        			msg.obj = Boolean.valueOf(isSuccess);
			        		}				        				        		
							else if(srcElement.equals("http://api.carapp.example/api/UpdateBuyAndSellItem")){
			        			boolean isSuccess = false;
			        			if (jo.has("Success")) {
			        				isSuccess = jo.getBoolean("Success");
			        			}
			        			if (jo.has("Message")) {
			        				responseMessage = jo.getString("Message");
			        			}
			        			msg.obj = Boolean.valueOf(isSuccess);
			        		}
							else if(srcElement.equals("retry"))
			        		{
			        			// optInt yields 0 when ItemCount is absent, and updatePage then
			        			// computes 0 pages.
			        			ItemCount = jo.optInt("ItemCount");
			        			TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) (JSONVerify.comsume(new GroupParser(new TcSeekSaleCarParser()), t));
			        			if( mTcSeekSaleCars == null || mTcSeekSaleCars.isEmpty())
			        				msg.obj = null;
			        			else{
			        				TcGroup<TcSeekSaleCar> mBeforeSeekSaleCars = new TcGroup<TcSeekSaleCar>();
			        				mTcSeekSaleCars.addAll(0, mBeforeSeekSaleCars);
			        				msg.obj = mTcSeekSaleCars;
			        			}
			        		}				        				        		
			        		else{
			        			ItemCount = jo.optInt("ItemCount");
			        			TcGroup<TcSeekSaleCar> mTcSeekSaleCars = (TcGroup<TcSeekSaleCar>) (JSONVerify.comsume(new GroupParser(new TcSeekSaleCarParser()), t));
			        			if(srcElement instanceof Boolean){
			        				// Resetting to 0 makes updateListData clear the old rows
			        				// before adding page 1. It is skipped when parsing returned
			        				// null, so the current list is kept.
			        				if(((Boolean)srcElement) == true){
			        					if(mTcSeekSaleCars != null){
						        			curPageIndex = 0;
			        					}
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
				break;
			case IEvent.OP_FAIL:
			case IEvent.OP_CANCEL:
				//发送消息--通知主线程(更新界面)
	            Message msg = mUIHandler.obtainMessage(SHOW_DATA);
	            // Failures map the same way as the default in the success path: list and retry
	            // loads get the error String, and deletes get false.
	            msg.obj = srcElement instanceof Boolean || srcElement.equals("retry") ? error_net : false;
	            mUIHandler.sendMessage(msg);
				getCurContext().removeProgressDialog();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onLoadData(View tabView) {
		// Tab selection always shows the progress dialog and reloads page 1 after the delay.
		mUIHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	/**
	 * Returns the cached activity unless it is null or finishing, then tries getActivity(). If
	 * that is null too, the old (possibly finishing or null) value is returned.
	 */
	private TcActivity getCurContext() {
		TcActivity tcActivity;
		if (this.mTcActivity != null && !this.mTcActivity.isFinishing()) {
			tcActivity = this.mTcActivity;
		}else{
			if (getActivity() != null) {
				this.mTcActivity = (TcActivity)getActivity();
			}
			tcActivity = this.mTcActivity;
		}
	    return tcActivity;
	}
}
