/*
 * Shows sale car records in business_car_item_layout rows, each with its linkman, publish time,
 * title, subtitle, a MarsBitmap thumbnail and a collection icon. One click listener serves both
 * the row and its collection icon, and each carries the record as its tag. Callers fill the list
 * with addData. A reload can start from a page boundary by passing getSpeicalPosition's result to
 * addData(int, TcGroup), and updateSaleCollectState marks a record collected.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyderix.common.MarsBitmap;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.ImageTools;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.entlty.TcSeekSaleCar;

public class TcSaleCarAdapter extends BaseAdapter{
	private Context mContext;
	private View.OnClickListener mBtnItemClickListener;
	private Bitmap mLoadingBitmap;
	private MarsBitmap mMarsBitmap;
	private TcGroup<TcSeekSaleCar> mTcSeekSaleCars;
	/**
	 * When true, every row shows the delete icon instead of its collected or uncollected state.
	 */
	private boolean isCollectionState;
	public TcSaleCarAdapter(){
		
	}
	
	public TcSaleCarAdapter(Context mContext, View.OnClickListener mBtnItemClickListener){
		this(mContext,mBtnItemClickListener,false);
	}
	public TcSaleCarAdapter(Context mContext, View.OnClickListener mBtnItemClickListener,boolean isCollectionState){
		this.mContext = mContext;
		this.isCollectionState = isCollectionState;
		this.mMarsBitmap = MarsBitmap.create(mContext);
		this.mBtnItemClickListener = mBtnItemClickListener;
		// The placeholder is decoded once and passed to each MarsBitmap display call.
		mLoadingBitmap = ImageTools.getImageBitmap(mContext, R.drawable.default_img_list);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.business_car_item_layout, null); 
		}
		
		TcSeekSaleCar item = (TcSeekSaleCar)getItem(position);
		TextView itemLinkMan = (TextView)convertView.findViewById(R.id.business_car_item_linkman);
		itemLinkMan.setText(item.Linkman);
		TextView itemPTime = (TextView)convertView.findViewById(R.id.business_car_item_ptime);
		itemPTime.setText(StringUtils.getStandardDate(item.PublishTime));
		TextView itemTitle = (TextView)convertView.findViewById(R.id.business_car_item_title);
		itemTitle.setText(item.Title);
		TextView itemSubTitle = (TextView)convertView.findViewById(R.id.business_car_item_subtitle);
		itemSubTitle.setText(item.SubTitle);
		
		ImageView itemImg = (ImageView)convertView.findViewById(R.id.business_car_item_img);
		// An empty image URL, or any URL containing .gif, skips MarsBitmap and sets the default
		// resource. This also replaces the image a recycled row was showing.
		if(!TextUtils.isEmpty(item.Image) && (!item.Image.contains(".gif")))
		{
			mMarsBitmap.display(itemImg, item.Image,mLoadingBitmap);
		}else
		{
			itemImg.setImageResource(R.drawable.default_img_list);
		}
		
		ImageView itemCollection = (ImageView)convertView.findViewById(R.id.business_car_item_collection);
		if(isCollectionState)
		{
			itemCollection.setImageResource(R.drawable.business_sale_collection_del);
		}else
		{
			// Collect equal to 1 shows the pressed icon; any other value shows the plain one.
			itemCollection.setImageResource(item.Collect == 1?R.drawable.business_collection_pressed:R.drawable.business_collection);
		}
		
		if(mBtnItemClickListener != null)
		{
			itemCollection.setTag(item);
			itemCollection.setOnClickListener(mBtnItemClickListener);
		}
		convertView.setTag(item);
		convertView.setOnClickListener(mBtnItemClickListener);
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
	 * Sets Collect to 1 on the first record with this SID and refreshes, so getView draws the
	 * pressed icon. If no record matches, nothing changes.
	 */
	public void updateSaleCollectState(int SID)
	{
		if(mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			for (TcSeekSaleCar temp : mTcSeekSaleCars) {
				if(temp.SID == SID)
				{
					temp.Collect = 1;
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	/**
	 * Removes items from the end until indices 0 through position remain, then appends. A position
	 * of 0 or less replaces the whole list. For example, 30 items with position 9 leave 10 items
	 * before the append.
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
	 * Uses page size N = TcConstant.MAX_LIST_COUNT. A match at index N+4 gives N-1, a match below
	 * N gives 0, and with no match the count of items is rounded down to a page multiple, minus
	 * one.
	 */
	public int getSpeicalPosition(int id)
	{
		if(this.mTcSeekSaleCars != null && !mTcSeekSaleCars.isEmpty())
		{
			int curIndex = 0;
			for(; curIndex < mTcSeekSaleCars.size();curIndex++)
			{
				if(mTcSeekSaleCars.get(curIndex).SID == id)
				{
					break;
				}
			}
			curIndex = curIndex / TcConstant.MAX_LIST_COUNT * TcConstant.MAX_LIST_COUNT - 1;
			return curIndex < 0 ? 0 : (curIndex);
		}
		return 0;
	}
}
