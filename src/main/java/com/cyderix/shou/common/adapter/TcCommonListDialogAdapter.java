/*
 * Adapts a list of strings for a list dialog. Each recycled row is inflated once from
 * tc_common_list_text, and its text view is filled with the string at that position.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyderix.shou.R;

import java.util.List;

/**
 * 通用列表对话框的适配器, 每行一段文字
 */
public class TcCommonListDialogAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;

	private List<String> mListDatas;

	public TcCommonListDialogAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setListDatas(List<String> listDatas) {
		// Keeps the caller's list reference, so later changes to that list show after the next
		// notifyDataSetChanged.
		mListDatas = listDatas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListDatas == null ? 0 : mListDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mListDatas == null ? null : mListDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.tc_common_list_text,
					parent, false);
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.tc_common_list_item_text);
		// The list view only asks for positions below getCount, which is 0 while the list is null.
		textView.setText(mListDatas.get(position));
		return convertView;
	}
}
