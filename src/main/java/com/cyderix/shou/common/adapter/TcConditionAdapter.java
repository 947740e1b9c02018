/*
 * Lists saved search conditions, joining each TcCondition's non-empty fields into one
 * slash-separated label and showing either its matching-car count or an expired notice. One click
 * listener serves the delete button, the restart button and the row, each tagged with the
 * TcCondition; the expired flag decides whether the row or the restart button is clickable.
 * updateItem and removeItem edit the held list in place and redraw.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.entlty.TcCondition;

import java.util.Iterator;
import java.util.List;

public class TcConditionAdapter extends MyBaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<TcCondition> mListDatas;

	private OnClickListener mItemClickListener;

	public TcConditionAdapter(Context mContext, OnClickListener mListener) {
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mItemClickListener = mListener;
	}

	@Override
	public int getCount() {
		return mListDatas == null ? 0 : mListDatas.size();
	}

	@Override
	public Object getItem(int pos) {
		return mListDatas == null ? null : mListDatas.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.tc_condition_item_layout, null);
		}

		// 条件名称
		TextView name = (TextView) convertView.findViewById(R.id.intent_car_item_name);
		TcCondition item = (TcCondition) getItem(pos);
		// Fields are appended in a fixed order, with a slash added before a field only when
		// something is already written, so CityName "A" plus Level "B" with the rest empty gives
		// "A/B", and an all-empty condition gives an empty label.
		StringBuffer sBuffer = new StringBuffer();
		if (!TextUtils.isEmpty(item.CityName)) {
			sBuffer.append(item.CityName);
		}
		if (!TextUtils.isEmpty(item.MBrandName)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.MBrandName);
		}
		if (!TextUtils.isEmpty(item.CarSerailName)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.CarSerailName);
		}

		if (!TextUtils.isEmpty(item.Level)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.Level);
		}

		if (!TextUtils.isEmpty(item.Age)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.Age);
		}

		if (!TextUtils.isEmpty(item.DrivingMileage)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.DrivingMileage);
		}

		if (!TextUtils.isEmpty(item.Price)) {
			if (sBuffer.length() > 0) {
				sBuffer.append("/");
			}
			sBuffer.append(item.Price);
		}

		name.setText(sBuffer.toString());

		View rightImg = convertView.findViewById(R.id.condition_item_right);
		TextView mConditionCount = (TextView) convertView.findViewById(R.id.intent_car_item_params);
		// Without a listener only the label is set; the count text, arrow and restart button keep
		// whatever the layout or a recycled row left.
		if (mItemClickListener != null) {
			// 删除
			View itemDelete = convertView.findViewById(R.id.condition_item_delete);
			itemDelete.setTag(item);
			itemDelete.setOnClickListener(mItemClickListener);

			// 重新启用
			View itemRestart = convertView.findViewById(R.id.condition_item_restart);
			itemRestart.setTag(item);
			
			View itemParent = convertView.findViewById(R.id.condition_item_parent);
			itemParent.setTag(item);
			// Expired conditions hide the arrow, drop the row click and show a clickable restart
			// button; the else branch undoes each of these for recycled rows.
			if (item.IsDelayed) {
				// 已过期，不可进入详情
				mConditionCount.setText("已过期，如有需要请选择启用");
				rightImg.setVisibility(View.INVISIBLE);
				itemParent.setOnClickListener(null);
				itemRestart.setVisibility(View.VISIBLE);
				itemRestart.setOnClickListener(mItemClickListener);
			} else {
				mConditionCount.setText(Html.fromHtml("近期共有 <font color='#ff0000'>" + item.NewCarCount +"</font>"+ "条车源满足条件"));
				
				// 可进入详情
				rightImg.setVisibility(View.VISIBLE);
				itemParent.setOnClickListener(mItemClickListener);
				itemRestart.setVisibility(View.GONE);
				itemRestart.setOnClickListener(null);

			}
		}

		return convertView;
	}

	public void setListDatas(TcGroup<TcCondition> mLists) {
		// A null argument is ignored, so this cannot empty the list.
		if (mLists != null) {
			this.mListDatas = mLists;
			notifyDataSetChanged();
		}
	}
	
	public void removeItem(TcCondition object) {
		if (mListDatas != null && !mListDatas.isEmpty()) {
			// Removes by equals, so the object must match an element the list holds.
			mListDatas.remove(object);
			notifyDataSetChanged();
		}
	}
	
	public void updateItem(String bookid){
		if (mListDatas != null && !mListDatas.isEmpty()) {			
			// Clears the expired flag of only the first condition whose EvNId equals bookid, then
			// redraws whether or not one matched.
			for (Iterator<TcCondition> iterator = mListDatas.iterator(); iterator.hasNext();) {
				TcCondition temp = iterator.next();
				if (temp.EvNId.equals(bookid)) {
					temp.IsDelayed = false;
					break;
				}
			}
			notifyDataSetChanged();
		}
	}

}
