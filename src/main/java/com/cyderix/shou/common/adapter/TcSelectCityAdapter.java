/*
 * Feeds a plain list of TcUnit rows, naming each TcProvince or TcCity by its Name, with no section
 * headers or letter index. setSectionAdapter swaps in a new list and refreshes the view, ignoring
 * null, and every row's click goes to the listener given to updateOnClickListener.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyderix.common.entlty.TcUnit;
import com.cyderix.shou.R;
import com.cyderix.shou.entlty.TcCity;
import com.cyderix.shou.entlty.TcProvince;

import java.util.List;

/**
 * 城市选择适配器
 */
public class TcSelectCityAdapter extends MyBaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<TcUnit> mListDatas;

    private View.OnClickListener mOnClickListener = null;

    public TcSelectCityAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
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
        return position;
    }

    public void updateOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.brand_list_item_page,
                    null);
        }
        View mView = convertView.findViewById(R.id.list_item_parent);
        // The tag is the row position, so the listener resolves the clicked unit through getItem.
        mView.setTag(position);
        mView.setOnClickListener(mOnClickListener);
        LinearLayout titleView = (LinearLayout) convertView
                .findViewById(R.id.title);
        // The layout is shared with the section adapters; its header is hidden on every row,
        // recycled ones included.
        titleView.setVisibility(View.GONE);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        Object obj = mListDatas.get(position);
        if (obj instanceof TcProvince) {
            TcProvince mTcProvince = (TcProvince) obj;
            nameView.setText(mTcProvince.Name);
        } else if (obj instanceof TcCity) {
            TcCity mTcCity = (TcCity) obj;
            nameView.setText(mTcCity.Name);
        }
        return convertView;
    }

    public void setSectionAdapter(List<TcUnit> mLists) {
        if (mLists != null) {
            mListDatas = mLists;
            notifyDataSetChanged();
        }
    }

}
