/*
 * Shows seek car records in seek_car_item_layout rows with a title, a subtitle, a publish time or
 * expired marker, the linkman and a collection state icon. Taps are handled on the parent views of
 * the linkman and collection texts. Each of those parents is tagged with its record, so the one
 * listener can read the record from the clicked view. updateSeekCollectState patches a record in
 * place and refreshes the list.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.entlty.TcSeekSaleCar;

public class TcSeekCarAdapter extends BaseAdapter{
	private Context mContext;
	private Drawable expiredDrawable;
	private View.OnClickListener mBtnItemClickListener;
	private Drawable timeDrawable;
	private Drawable noCollectionDrawable;
	private Drawable collectionDrawable;
	private TcGroup<TcSeekSaleCar> mTcSeekSaleCars;
	public TcSeekCarAdapter(){
		
	}
	
	public TcSeekCarAdapter(Context mContext, View.OnClickListener mBtnItemClickListener){
		this.mContext = mContext;
		// The four icons are shared by every row. Their bounds are set once here because
		// setCompoundDrawables draws with each drawable's existing bounds.
		this.expiredDrawable = mContext.getResources().getDrawable(R.drawable.tc_seek_sale_car_expired);
		expiredDrawable.setBounds(0, 0,expiredDrawable.getMinimumWidth(),expiredDrawable.getMinimumHeight()); 
		this.timeDrawable = mContext.getResources().getDrawable(R.drawable.business_time_icon);
		timeDrawable.setBounds(0, 0,timeDrawable.getMinimumWidth(),timeDrawable.getMinimumHeight()); 
		this.collectionDrawable = mContext.getResources().getDrawable(R.drawable.seek_sale_collection);;
		collectionDrawable.setBounds(0, 0,collectionDrawable.getMinimumWidth(),collectionDrawable.getMinimumHeight()); 
		this.noCollectionDrawable = mContext.getResources().getDrawable(R.drawable.seek_sale_nocollection);;
		noCollectionDrawable.setBounds(0, 0,noCollectionDrawable.getMinimumWidth(),noCollectionDrawable.getMinimumHeight()); 
		this.mBtnItemClickListener = mBtnItemClickListener;
	}
	
	@Override
	public int getCount() {
		return mTcSeekSaleCars != null ? mTcSeekSaleCars.size() : 0;
	}
	
    @Override  
    public Object getItem(int position) {  
    	return mTcSeekSaleCars != null ? mTcSeekSaleCars.get(position) : null;  
    } 
    
    @Override  
    public long getItemId(int position) {  
        return position;  
    } 
    
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.seek_car_item_layout, null); 
		}
		
		TcSeekSaleCar item = (TcSeekSaleCar)getItem(position);
		
		TextView itemTitle = ((TextView)convertView.findViewById(R.id.seek_car_item_title));
		itemTitle.setText(item.Title);
		
		TextView itemSubTitle = ((TextView)convertView.findViewById(R.id.seek_car_item_subtitle));
		itemSubTitle.setText(item.SubTitle);
		
		TextView itemPTime = ((TextView)convertView.findViewById(R.id.seek_car_item_ptime));
		// The else branch restores the time icon and the gray color, which a recycled row that
		// showed an expired record needs.
		if(item.Expired == 1)
		{
			itemPTime.setCompoundDrawables(expiredDrawable, null, null, null);
			itemPTime.setText("已过期");
			itemPTime.setTextColor(mContext.getResources().getColor(R.color.expired_color));
		}else
		{
			itemPTime.setCompoundDrawables(timeDrawable, null, null, null);
			itemPTime.setText(StringUtils.getStandardDate(item.PublishTime));
			itemPTime.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		}
	
		TextView itemLinMan = ((TextView)convertView.findViewById(R.id.seek_car_item_linkman));
		
		itemLinMan.setText(item.Linkman);
		// The tap target is the linkman's parent container, not the text itself.
		if(mBtnItemClickListener != null)
		{
			((View)itemLinMan.getParent()).setTag(item);
			((View)itemLinMan.getParent()).setOnClickListener(mBtnItemClickListener);
		}
		
		TextView itemCollection = ((TextView)convertView.findViewById(R.id.seek_car_collect_state));
		// Collect equal to 1 picks the collected icon; any other value picks the uncollected one.
		itemCollection.setCompoundDrawables(item.Collect == 1?collectionDrawable:noCollectionDrawable, null, null, null);
		if(mBtnItemClickListener != null)
		{
			((View)itemCollection.getParent()).setTag(item);
			((View)itemCollection.getParent()).setOnClickListener(mBtnItemClickListener);
		}
		
        return convertView;  
    }  
	
	public void clearData()
	{
		if(mTcSeekSaleCars != null)
		{
			mTcSeekSaleCars.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends the records and creates the list on first use. A null argument changes nothing and
	 * triggers no refresh.
	 */
	public void addData(TcGroup<TcSeekSaleCar> mTcSeekSaleCars)
	{
		if(mTcSeekSaleCars != null)
		{
			if(this.mTcSeekSaleCars == null)
			{
				this.mTcSeekSaleCars = new TcGroup<TcSeekSaleCar>();
			}
			this.mTcSeekSaleCars.addAll(mTcSeekSaleCars);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the first record with this BID as collected and replaces its publish time with a fixed
	 * display string, then refreshes. getView formats that string through
	 * StringUtils.getStandardDate unless the record is expired.
	 */
	public void updateSeekCollectState(int BID)
	{
		if(mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			for (TcSeekSaleCar temp : mTcSeekSaleCars) {
				if(temp.BID == BID)
				{
					temp.Collect = 1;
					temp.PublishTime="刚刚";
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
}
