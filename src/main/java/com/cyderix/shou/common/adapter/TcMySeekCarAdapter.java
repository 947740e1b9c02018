/*
 * Binds a list of seek or sale car records to rows of a caller-chosen layout, and lets callers
 * append records, replace them from an index, or patch one in place. Rows of
 * R.layout.seek_car_collect_item_layout hide the post area, always show the re-star view and show
 * the linkman. Other layouts show the re-star view only for expired records. Each clickable view
 * carries its record as its tag, so the single listener passed in can read back which record was
 * tapped.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.entlty.TcSeekSaleCar;

public class TcMySeekCarAdapter extends BaseAdapter{
	private Context mContext;
	private int  viewLayout;
	private Drawable expiredDrawable;
	private Drawable timeDrawable;
	private View.OnClickListener mBtnItemClickListener;
	private boolean toDetail;
	private TcGroup<TcSeekSaleCar> mTcSeekSaleCars;
	public TcMySeekCarAdapter(){
		
	}
	
	public TcMySeekCarAdapter(Context mContext, View.OnClickListener mBtnItemClickListener,boolean toDetail,int viewLayout){
		this.mContext = mContext;
		this.viewLayout = viewLayout;
		this.toDetail = toDetail;
		// Both icons are loaded once and shared by every row. setCompoundDrawables draws with a
		// drawable's own bounds, so each bound is set to its minimum size here; an unbounded
		// drawable would draw nothing.
		this.expiredDrawable = mContext.getResources().getDrawable(R.drawable.tc_seek_sale_car_expired);
		expiredDrawable.setBounds(0, 0,expiredDrawable.getMinimumWidth(),expiredDrawable.getMinimumHeight()); 
		this.timeDrawable = mContext.getResources().getDrawable(R.drawable.business_time_icon);
		timeDrawable.setBounds(0, 0,timeDrawable.getMinimumWidth(),timeDrawable.getMinimumHeight()); 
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
			// A recycled row still holds the previous record's texts, icons and tags, which the
			// steps below overwrite for this record.
			convertView = LayoutInflater.from(mContext).inflate(viewLayout, null); 
		}
		TcSeekSaleCar item = (TcSeekSaleCar)getItem(position);
		
		TextView itemTitle = ((TextView)convertView.findViewById(R.id.seek_car_my_item_title));
		itemTitle.setText(item.Title);
		
		TextView itemSubTitle = ((TextView)convertView.findViewById(R.id.seek_car_my_item_subtitle));
		itemSubTitle.setText(item.SubTitle);
		TextView itemPostArea = ((TextView)convertView.findViewById(R.id.seek_car_my_item_postarea));
		// INVISIBLE rather than GONE keeps the post area's space in the collect layout, so the row
		// keeps its height.
		itemPostArea.setVisibility(viewLayout == R.layout.seek_car_collect_item_layout ? View.INVISIBLE: View.VISIBLE);
		// An empty or null PostArea shows the label alone, so null is never appended to the text.
		if(TextUtils.isEmpty(item.PostArea))
		{
			itemPostArea.setText("投放地区：");
		}else
		{
			itemPostArea.setText("投放地区："+item.PostArea);
		}
		
		TextView itemPTime = ((TextView)convertView.findViewById(R.id.seek_car_my_item_ptime));
		// Only Expired equal to 1 counts as expired; any other value shows the formatted publish
		// time.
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
		
		View reStar = convertView.findViewById(R.id.seek_car_my_item_restar);
		// In the else branch the tag and listener are cleared, so a recycled row cannot fire with
		// a stale record.
		if(item.Expired == 1 ||  viewLayout == R.layout.seek_car_collect_item_layout)
		{
			reStar.setVisibility(View.VISIBLE);
			if(mBtnItemClickListener != null)
			{
				reStar.setTag(item);
				reStar.setOnClickListener(mBtnItemClickListener);
			}
		}else
		{
			reStar.setVisibility(View.GONE);
			reStar.setTag(null);
			reStar.setOnClickListener(null);
		}
	
		View itemDelete = convertView.findViewById(R.id.seek_car_my_del);
		if(mBtnItemClickListener != null)
		{
			itemDelete.setTag(item);
			itemDelete.setOnClickListener(mBtnItemClickListener);
		}
		if(viewLayout == R.layout.seek_car_collect_item_layout)
		{
			TextView linMan = (TextView)convertView.findViewById(R.id.seek_car_my_del_tip);
			linMan.setText(item.Linkman);
		}
		if(toDetail)
		{
			convertView.setTag(item);
			convertView.setOnClickListener(mBtnItemClickListener);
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
	 * Rounds the index of the first record whose BID (isSeekInfo) or SID equals ID down to its
	 * page start, minus one, with page size N = TcConstant.MAX_LIST_COUNT. A match at index 2N+3
	 * gives 2N-1, and a match in the first page gives -1, which is returned as 0. With no match
	 * the index equals size, so size is rounded down instead.
	 */
	public int getSpeicalPosition(boolean isSeekInfo,int ID)
	{
		if(this.mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			int curIndex = 0;
			for(; curIndex < mTcSeekSaleCars.size();curIndex++)
			{
				if(isSeekInfo ? (mTcSeekSaleCars.get(curIndex).BID == ID):(mTcSeekSaleCars.get(curIndex).SID == ID))
				{
					break;
				}
			}
			curIndex = curIndex / TcConstant.MAX_LIST_COUNT * TcConstant.MAX_LIST_COUNT - 1;
			return curIndex < 0 ? 0 : (curIndex);
		}
		return 0;
	}
	
	/**
	 * Keeps items 0 through position and appends the new records, while a position of 0 or less
	 * clears the list first. For example, 25 items with position 19 lose indices 24 down to 20,
	 * leaving 20. A position at or past the last index removes nothing.
	 */
	public void addData(int position,TcGroup<TcSeekSaleCar> mTcSeekSaleCars)
	{
		if(mTcSeekSaleCars != null)
		{
			if(this.mTcSeekSaleCars == null)
			{
				this.mTcSeekSaleCars = new TcGroup<TcSeekSaleCar>();
			}
			
			if(position > 0)
			{
				for(int size = this.mTcSeekSaleCars.size();position < size - 1;size--)
				{
					this.mTcSeekSaleCars.remove(size - 1);
				}
				this.mTcSeekSaleCars.addAll(mTcSeekSaleCars);
			}else
			{
				this.mTcSeekSaleCars.clear();
				this.mTcSeekSaleCars.addAll(mTcSeekSaleCars);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Stops at the first record that matches, so duplicate IDs leave the later records unchanged;
	 * with no match there is no refresh.
	 */
	public void updateCollectState(boolean isSeekInfo,int id)
	{
		if(mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			for (TcSeekSaleCar temp : mTcSeekSaleCars) {
				if(isSeekInfo ? (temp.BID == id):(temp.SID == id))
				{
					temp.Collect = 1;
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Sets Expired to 0 and swaps PublishTime for a fixed display string, so getView then shows
	 * that string through StringUtils.getStandardDate.
	 */
	public void updateExpiredState(boolean isSeekInfo,int id)
	{
		if(mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			for (TcSeekSaleCar temp : mTcSeekSaleCars) {
				if(isSeekInfo ? (temp.BID == id):(temp.SID == id))
				{
					temp.Expired = 0;
					temp.PublishTime = "刚刚";
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
}
