/*
 * Shows a list of TcConspireCar entries, each with city and full car name, a slash-joined
 * parameter line, a formatted creation time and a fixed-width contact button labelled with EuName.
 * The button carries the entry as its tag and forwards clicks to the listener given at
 * construction, when there is one. setData swaps in a new group and redraws.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.entlty.TcConspireCar;
import com.cyderix.shou.global.TcApplication;

public class TcConspireCarAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	// 业务车辆集合
	private TcGroup<TcConspireCar> mTcConspireCar;
	private OnClickListener mItemClickListener;

	public TcConspireCarAdapter(Context mContext, OnClickListener mListener) {
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mItemClickListener = mListener;
	}

	/**
	 * Evaluated once when the class is initialised, from the screen width TcApplication reports at
	 * that time; a 1080-pixel width gives 1080 * 3 / 10 = 324.
	 */
	public static final int maxWidth = TcApplication.getInstance().getScreenWidth() * 3 / 10;

	@Override
	public int getCount() {
		return mTcConspireCar != null ? mTcConspireCar.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mTcConspireCar != null ? mTcConspireCar.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.personal_car_item_layout, null);
		}

		TcConspireCar item = (TcConspireCar) getItem(position);

		// 名称
		TextView itemName = (TextView) convertView.findViewById(R.id.personal_car_item_name);
		// String concatenation writes "null" for a missing CityName or CarFullName.
		itemName.setText(item.CityName + " " + item.CarFullName);

		// 参数
		TextView itemParams = (TextView) convertView.findViewById(R.id.personal_car_item_params);
		// Joins Level, Age, Price and DrivingMileage in that order, putting a slash only between
		// non-empty values.
		StringBuffer sBuffer = new StringBuffer();
		if (!TextUtils.isEmpty(item.Level)) {
			sBuffer.append(item.Level);
		}

		if (!TextUtils.isEmpty(item.Age)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.Age);
		}

		if (!TextUtils.isEmpty(item.Price)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.Price);
		}

		if (!TextUtils.isEmpty(item.DrivingMileage)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.DrivingMileage);
		}
		itemParams.setText(sBuffer.toString());

		// 零售价格
		TextView itemPrice = (TextView) convertView.findViewById(R.id.personal_car_item_price);
		// The price view is always hidden in this list.
		itemPrice.setVisibility(View.INVISIBLE);

		// 时间
		TextView itemTime = (TextView) convertView.findViewById(R.id.personal_car_item_time);
		itemTime.setText(StringUtils.getStandardDate(item.CreateTime));

		// 联系人
		TextView itemContact = (TextView) convertView.findViewById(R.id.personal_car_item_contact);
		// The button is tagged and wired only when a listener was given; setClickable below still
		// marks it clickable either way.
		if (mItemClickListener != null) {
			itemContact.setTag(item);
			itemContact.setOnClickListener(mItemClickListener);
		}
		// 固定 Button 的长度
		itemContact.setMinWidth(maxWidth);
		itemContact.setMaxWidth(maxWidth);
		itemContact.setClickable(true);
		itemContact.setText(item.EuName);
		itemContact.setBackgroundResource(R.drawable.round_btn_bg);

		return convertView;
	}

	public void setData(TcGroup<TcConspireCar> list) {
		this.mTcConspireCar = list;
		notifyDataSetChanged();
	}

}
