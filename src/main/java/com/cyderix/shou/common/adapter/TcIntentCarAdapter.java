/*
 * Binds intent cars, given as a TcGroup of TcCar, to rows showing title, subtitle and price, with
 * the same click listener attached to the row body, the delete button and the contact button. All
 * three views carry the same TcCar tag, so only the clicked view itself distinguishes the actions.
 * Data is replaced with setData, read back with getData and trimmed with removeItem.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.entlty.TcCar;

/**
 * 意向车辆
 */
public class TcIntentCarAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	// 意向车辆集合
	private TcGroup<TcCar> mTcCars;
	private OnClickListener mIntentItemClickListener;

	public TcIntentCarAdapter(Context mContext, OnClickListener mListener) {
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mIntentItemClickListener = mListener;
	}

	@Override
	public int getCount() {
		return mTcCars != null ? mTcCars.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mTcCars != null ? mTcCars.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.intent_car_item_layout, null);
		}

		TcCar item = (TcCar) getItem(position);

		// 点击进入详情
		View itemView = convertView.findViewById(R.id.intent_car_item);
		// With no listener, none of the three views is wired, leaving the rows inert.
		if (mIntentItemClickListener != null) {
			itemView.setTag(item);
			itemView.setOnClickListener(mIntentItemClickListener);
		}

		// 车辆名称
		TextView itemName = (TextView) convertView.findViewById(R.id.intent_car_item_name);
		itemName.setText(item.CarTitle);

		// 车的参数
		TextView itemParams = (TextView) convertView.findViewById(R.id.intent_car_item_params);
		itemParams.setText(item.SubTitle);

		// 车的价格
		TextView itemPrice = (TextView) convertView.findViewById(R.id.intent_car_item_price);
		// Appends the unit character to Price as given, without any formatting.
		itemPrice.setText(item.Price + "万");

		// 删除操作
		TextView itemDelete = (TextView) convertView.findViewById(R.id.intent_car_item_delete);
		if (mIntentItemClickListener != null) {
			itemDelete.setTag(item);
			itemDelete.setOnClickListener(mIntentItemClickListener);
		}

		TextView itemContact = (TextView) convertView.findViewById(R.id.intent_car_item_contact);
		if (mIntentItemClickListener != null) {
			itemContact.setTag(item);
			itemContact.setOnClickListener(mIntentItemClickListener);
		}

		return convertView;
	}

	public void setData(TcGroup<TcCar> mTcCars) {
		this.mTcCars = mTcCars;
		notifyDataSetChanged();
	}

	public TcGroup<TcCar> getData() {
		// Returns the held group itself, so changes the caller makes show up after the next
		// notifyDataSetChanged.
		return mTcCars;
	}

	public void removeItem(TcCar object) {
		if(mTcCars != null && !mTcCars.isEmpty()){
			// Removes by equals and redraws; an empty or unset list is left alone.
			mTcCars.remove(object);
			notifyDataSetChanged();
		}
	}

}
