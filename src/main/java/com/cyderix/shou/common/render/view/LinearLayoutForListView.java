/*
 * Shows each car in a TcGroup as a child row of this LinearLayout, with every row built by a
 * TcBusinessCarAdapter. setAdapter clears the old rows, creates a new adapter from the two
 * listeners last stored by setOnclickLinstener, and binds the data, so those listeners must be set
 * first to reach the rows. updateBusinessCollectState hands a car id to that same adapter and then
 * rebuilds all rows from it.
 */
package com.cyderix.shou.common.render.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.common.adapter.TcBusinessCarAdapter;
import com.cyderix.shou.entlty.TcCar;

public class LinearLayoutForListView extends LinearLayout {
	
	private TcBusinessCarAdapter mTcBusinessCarAdapter;	//适配器
	private Context mContext;
	private OnClickListener onClickListener;
	private OnClickListener mBusinessItemCollectListener;

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public LinearLayoutForListView(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * 数据绑定
	 * @param bindAdapter
	 * @param bindData
	 */
	private void bindLinearLayout(TcBusinessCarAdapter bindAdapter, TcGroup<TcCar> bindData) {
		bindAdapter.setData(bindData);
		//条目总数量
		int count = bindAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Passing no convertView makes the adapter build a fresh row for each index; rows are
			// not reused.
			View v = bindAdapter.getView(i, null, null);
			addView(v,i);
		}
	}

	public void setAdapter(TcGroup<TcCar> mTcBusinessCars) {
		//移除所有的子view
		removeAllViews();
		// A null group is treated as empty. A non-empty caller's group gets the placeholder added
		// to that same object.
		if(mTcBusinessCars==null) mTcBusinessCars = new TcGroup<>();
		if(mTcBusinessCars.isEmpty()){
			TcCar temp = new TcCar();
			temp.CarId = null;
			temp.SubTitle = "没有相关信息";
			mTcBusinessCars.add(temp);
		}
		// The listeners are read only here, so changing them later has no effect until the next
		// setAdapter.
		mTcBusinessCarAdapter = new TcBusinessCarAdapter(mContext, onClickListener, mBusinessItemCollectListener);
		bindLinearLayout(mTcBusinessCarAdapter, mTcBusinessCars);
	}

	public void clear(){
		removeAllViews();
	}
	
	public void setOnclickLinstener(OnClickListener onClickListener, OnClickListener mBusinessItemCollectListener) {
		this.onClickListener = onClickListener;
		this.mBusinessItemCollectListener = mBusinessItemCollectListener;
	}

	public void updateBusinessCollectState(String carId) {
			
		if(mTcBusinessCarAdapter!=null){
			mTcBusinessCarAdapter.updateBusinessCollectState(carId);
		}
		// Old rows are removed before the rebuild below so that each entry appears once.
		clear();
		//尚未设置适配器时没有可重建的条目
		if(mTcBusinessCarAdapter==null){
			return;
		}
		int count = mTcBusinessCarAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View v = mTcBusinessCarAdapter.getView(i, null, null);
			addView(v,i);
		}
	}

}
