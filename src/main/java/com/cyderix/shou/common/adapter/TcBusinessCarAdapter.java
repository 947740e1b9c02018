/*
 * Feeds a list view with business car rows from a TcGroup of TcCar, binding text, a thumbnail and
 * a favourite icon into each recycled row. The listeners given at construction decide what reacts
 * to a click: the row, the icon as add-to-favourites, or the icon as remove-from-favourites, which
 * takes over on favourite rows. Each clickable view carries its TcCar as its tag, and every method
 * that changes the rows calls notifyDataSetChanged.
 */
package com.cyderix.shou.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyderix.common.MarsBitmap;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.ImageTools;
import com.cyderix.shou.common.util.TcConstant;
import com.cyderix.shou.entlty.TcCar;

public class TcBusinessCarAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	// 业务车辆集合
	private TcGroup<TcCar> mTcBusinessCars;

	private MarsBitmap mMarsBitmap;
	private Bitmap mLoadingBitmap;

	private OnClickListener mBusinessItemClickListener;
	private OnClickListener mBusinessItemCollectListener;
	private OnClickListener mBusinessItemDelCollectListener;

	/**
	 * Leaves both favourite listeners null, so the icon gets no click handler from this adapter.
	 */
	public TcBusinessCarAdapter(Context mContext, OnClickListener mListener) {
		this(mContext, mListener, null, null);
	}

	public TcBusinessCarAdapter(Context mContext, OnClickListener mListener, OnClickListener mCollectListener) {
		this(mContext, mListener, mCollectListener, null);
	}

	public TcBusinessCarAdapter(Context mContext, OnClickListener mListener, OnClickListener mCollectListener,
			OnClickListener mDelCollectListener) {
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mMarsBitmap = MarsBitmap.create(mContext);
		this.mLoadingBitmap = ImageTools.getImageBitmap(mContext, R.drawable.default_img_list);
		this.mBusinessItemClickListener = mListener;
		this.mBusinessItemCollectListener = mCollectListener;
		this.mBusinessItemDelCollectListener = mDelCollectListener;
	}

	@Override
	public int getCount() {
		return mTcBusinessCars != null ? mTcBusinessCars.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mTcBusinessCars != null ? mTcBusinessCars.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.business_car_item_layout, null);
		}

		TcCar item = (TcCar) getItem(position);

		// 发布人
		TextView itemLinkMan = (TextView) convertView.findViewById(R.id.business_car_item_linkman);
		itemLinkMan.setText(item.LinkMan);

		// 发布时间
		TextView itemPTime = (TextView) convertView.findViewById(R.id.business_car_item_ptime);
		itemPTime.setText(item.PublishTile);

		// 车型名称
		TextView itemTitle = (TextView) convertView.findViewById(R.id.business_car_item_title);
		itemTitle.setText(item.CarTitle);

		// 车源描述
		TextView itemSubTitle = (TextView) convertView.findViewById(R.id.business_car_item_subtitle);
		itemSubTitle.setText(item.SubTitle);

		// 图片
		View itemImgParent = convertView.findViewById(R.id.business_car_item_img_parent);
		ImageView itemImg = (ImageView) convertView.findViewById(R.id.business_car_item_img);
		// Empty thumbnails and any URL containing ".gif" show the bundled default image instead of
		// being loaded.
		if (!TextUtils.isEmpty(item.Thumbnail) && !item.Thumbnail.contains(".gif")) {
			mMarsBitmap.display(itemImg, item.Thumbnail, mLoadingBitmap, mLoadingBitmap);
		} else {
			itemImg.setImageResource(R.drawable.default_img_list);
		}

		// 添加收藏
		ImageView itemCollection = (ImageView) convertView.findViewById(R.id.business_car_item_collection);
		itemCollection.setImageResource(item.Collect == 1 ? R.drawable.business_collection_pressed
				: R.drawable.business_collection);

		// 收藏页面替换监听事件
		if (item.Collect == 1 && mBusinessItemDelCollectListener != null) {
			// Runs only for favourite rows when a delete listener exists, swapping in the delete
			// icon; non-favourite rows get no icon listener from this branch.
			itemCollection.setTag(item);
			itemCollection.setOnClickListener(mBusinessItemDelCollectListener);
			itemCollection.setImageResource(R.drawable.business_sale_collection_del);
		}

		// 其他页面的监听事件
		if (mBusinessItemDelCollectListener == null && mBusinessItemCollectListener != null) {
			// With no delete listener, every row's icon, favourite or not, sends clicks to the add
			// listener.
			itemCollection.setTag(item);
			itemCollection.setOnClickListener(mBusinessItemCollectListener);
		}

		// A TcCar without CarId becomes a text-only notice row with a centred subtitle, no
		// background and no click handler. Rows are recycled, so the else branch must restore
		// every one of these properties, or a real car drawn into a former notice row would stay
		// hidden.
		if (item.CarId == null) {
			itemLinkMan.setVisibility(View.INVISIBLE);
			itemPTime.setVisibility(View.INVISIBLE);
			itemImgParent.setVisibility(View.INVISIBLE);
			itemCollection.setVisibility(View.INVISIBLE);
			((View) itemImgParent.getParent()).setBackgroundResource(R.color.transparent);
			convertView.setTag(null);
			convertView.setOnClickListener(null);
			itemSubTitle.setGravity(Gravity.CENTER);
		} else {
			itemLinkMan.setVisibility(View.VISIBLE);
			itemPTime.setVisibility(View.VISIBLE);
			itemImgParent.setVisibility(View.VISIBLE);
			((View) itemImgParent.getParent()).setBackgroundResource(R.drawable.bg_feedback);
			itemCollection.setVisibility(View.VISIBLE);
			convertView.setTag(item);
			convertView.setOnClickListener(mBusinessItemClickListener);
			itemSubTitle.setGravity(Gravity.LEFT);
		}

		return convertView;
	}

	/**
	 * Keeps the caller's group itself rather than a copy, so clearData and addData later change
	 * that same object.
	 */
	public void setData(TcGroup<TcCar> list) {
		this.mTcBusinessCars = list;
		notifyDataSetChanged();
	}

	public void clearData() {
		if (mTcBusinessCars != null) {
			mTcBusinessCars.clear();
			notifyDataSetChanged();
		}
	}

	public void addData(TcGroup<TcCar> list) {
		if (list != null) {
			// Creates the group on first use so appending works before any setData; a null
			// argument changes nothing.
			if (mTcBusinessCars == null) {
				mTcBusinessCars = new TcGroup<TcCar>();
			}
			mTcBusinessCars.addAll(list);
			notifyDataSetChanged();
		}

	}

	/**
	 * 更新收藏状态
	 * 
	 * @param id
	 */
	public void updateBusinessCollectState(String id) {
		// Marks only the first car whose CarId equals id, and skips the redraw when none matches.
		if (mTcBusinessCars != null && !mTcBusinessCars.isEmpty()) {
			for (TcCar temp : mTcBusinessCars) {
				if (temp.CarId != null && temp.CarId.equals(id)) {
					temp.Collect = 1;
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * 截断 position 之后的数据后追加新数据；position 不大于 0 时整体替换
	 */
	public void addData(int position, TcGroup<TcCar> list) {
		if (list != null) {
			if (mTcBusinessCars == null) {
				mTcBusinessCars = new TcGroup<TcCar>();
			}

			if (position > 0) {
				// Example: with 10 items and position 5, the loop removes indices 9, 8, 7 and 6
				// and stops when i reaches 6, keeping indices 0 to 5 before appending. A position
				// at or past the last index removes nothing.
				int hasListSize = mTcBusinessCars.size();

				for (int i = hasListSize; position < i - 1; i--) {
					mTcBusinessCars.remove(i - 1);
				}
				mTcBusinessCars.addAll(list);
			} else {
				mTcBusinessCars.clear();
				mTcBusinessCars.addAll(list);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * 获取id的position
	 * 
	 * @param id
	 * @return
	 */
	public int getSpeicalPosition(String id) {
		if (mTcBusinessCars == null || mTcBusinessCars.isEmpty()) {
			return 0;
		}

		// When no CarId matches, i ends equal to the list size and is treated like an index one
		// past the end.
		int i = 0;
		for (; i < mTcBusinessCars.size(); i++) {
			if (mTcBusinessCars.get(i).CarId != null && mTcBusinessCars.get(i).CarId.equals(id)) {
				break;
			}
		}

		// 每页 30 条，取所在页之前一条的位置
		int position = i / TcConstant.MAX_LIST_COUNT * TcConstant.MAX_LIST_COUNT - 1;
		// Integer division drops i to its page start before subtracting one: with MAX_LIST_COUNT
		// 30, index 45 gives 30 - 1 = 29, and any index on the first page gives -1, which is
		// returned as 0.
		return position >= 0 ? position : 0;
	}

}
