/*
 * Lets the user pick a car brand, then a series of that brand, then a model, and returns the
 * choice to the caller through setResult. The constants 333, 334 and 335 serve as the list level,
 * as the request tag passed to executeHttp and read back in onTcSuccess, and as the result code.
 * Each server reply is parsed on a worker thread into a flat List of TcUnit and posted to
 * mUIHandler, which keeps the brand and series lists and displays the list through showList. Row
 * taps record the chosen brand or series and then either load the next level or call finishSelect,
 * which builds the result Intent.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.entlty.TcType;
import com.cyderix.common.entlty.TcUnit;
import com.cyderix.common.parser.GroupParser;
import com.cyderix.shou.R;
import com.cyderix.shou.common.adapter.TcSelectModelsAdapter;
import com.cyderix.shou.common.parser.TcBrand2Parser;
import com.cyderix.shou.common.parser.TcCarSeriesParser;
import com.cyderix.shou.common.parser.TcModelsParser;
import com.cyderix.shou.common.render.view.MLetterView;
import com.cyderix.shou.common.render.view.PinnedHeaderListView;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcBrand;
import com.cyderix.shou.entlty.TcCarSeries;
import com.cyderix.shou.entlty.TcCarSeriesItem;
import com.cyderix.shou.entlty.TcModels;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 车型选择: 品牌 -> 车系 -> 车型.
 * <p>
 * end_select_type 为 333/334/335 时从品牌/车系(select_models_brandid)/车型(select_models_seriesid)
 * 开始, 选中该级后以 end_select_type 为结果码返回; 没有 end_select_type 时(估价)选到车型, 结果码 125
 */
public class SelectModelsPage extends TcActivity {

	/**
	 * Each level value is also a result code: with end_select_type 334, picking a series finishes
	 * the page with result code 334.
	 */
	public static final int SELECT_BRAND = 333;
	public static final int SELECT_SERIES = 334;
	public static final int SELECT_MODELS = 335;

	@ViewInject(id = R.id.tc_main_title_parent)
	public View mMainTitleParent;

	@ViewInject(id = R.id.tc_main_title)
	public TextView mMainTitle;

	@ViewInject(id = R.id.tc_subtitle_parent)
	public View mSubTitleParent;

	@ViewInject(id = R.id.tc_subtitle)
	public TextView mSubTitle;

	@ViewInject(id = R.id.pinned_header_listview)
	public PinnedHeaderListView mPinnedHeaderListView;

	@ViewInject(id = R.id.MyLetterListView01)
	public MLetterView mLetterView;

	private TcSelectModelsAdapter mTcSelectModelsAdapter;

	/**
	 * 选到哪一级结束, -1 为估价 (选到车型)
	 */
	private int mEndSelectType;

	/**
	 * 已选的品牌和车系
	 */
	private TcBrand mSelectBrand;
	private TcCarSeries mSelectSeries;

	/**
	 * 已加载的品牌和车系列表, 返回上一级时使用
	 */
	private List<TcUnit> mBrands;
	/**
	 * Set only by mUIHandler, so that a title tap can show the list again without a new request; a
	 * level that was never loaded stays null.
	 */
	private List<TcUnit> mSeries;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.tc_pinned_header_listview_layout2);

		// A missing extra gives -1, so the page starts at brand level and only a model tap
		// finishes it.
		mEndSelectType = getIntent().getIntExtra("end_select_type", -1);

		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.clearRightView();

		// 清除: 返回空的选择
		View clearModels = mInflater.inflate(R.layout.tc_car_condition_clear,
				null);
		clearModels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty Intent carries no extras, but the result code is the same one that
				// finishSelect uses.
				setResult(getResultCode(), new Intent());
				finish();
			}
		});
		mTcTitleBar.addRightView(clearModels);

		mTcTitleBar.setTitleText("车型选择");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources()
				.getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// 点击品牌/车系标题回到品牌/车系列表
		mMainTitleParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showList(SELECT_BRAND, mBrands);
			}
		});
		mSubTitleParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showList(SELECT_SERIES, mSeries);
			}
		});

		initAdapter();
		updateTitles(SELECT_BRAND);

		// Starting below brand level uses the caller's id, so the levels above are never loaded
		// and mBrands stays null, as does mSeries when starting at models.
		if (mEndSelectType == SELECT_SERIES) {
			loadData(SELECT_SERIES, getIntent().getStringExtra(
					"select_models_brandid"));
		} else if (mEndSelectType == SELECT_MODELS) {
			loadData(SELECT_MODELS, getIntent().getStringExtra(
					"select_models_seriesid"));
		} else {
			loadData(SELECT_BRAND, null);
		}
	}

	@Override
	protected void onDestroy() {
		mTcSelectModelsAdapter.removeOverlay();
		super.onDestroy();
	}

	private void initAdapter() {
		mTcSelectModelsAdapter = new TcSelectModelsAdapter(this);
		mTcSelectModelsAdapter.updateOnClickListener(mItemListClickListener);
		mPinnedHeaderListView.setAdapter(mTcSelectModelsAdapter);
		mPinnedHeaderListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.list_short_header, mPinnedHeaderListView, false));
		mPinnedHeaderListView.setOnScrollListener(mTcSelectModelsAdapter);
		mPinnedHeaderListView.setVerticalScrollBarEnabled(false);
	}

	private int getResultCode() {
		// Example: with no end_select_type (-1) the code is 125; with 335 it is 335.
		return mEndSelectType == -1 ? 125 : mEndSelectType;
	}

	/**
	 * 品牌: 无参数; 车系: b=品牌id; 车型: s=车系id
	 */
	private void loadData(int level, String id) {
		// Brand level sends no extra parameter; for series with id 12 the params are b=12, and for
		// models with id 40 they are s=40. A null id is concatenated as the text null.
		String params = "";
		if (level == SELECT_SERIES) {
			params = "b=" + id;
		} else if (level == SELECT_MODELS) {
			params = "s=" + id;
		}
		String requestUrl = TcServerApi.getRequestUrl(TcServerApi.carType,
				params);
		// The level is the request tag; onTcSuccess casts it back to Integer to choose the parser.
		executeHttp(level, requestUrl);
	}

	@Override
	public void onTcStart(Object srcElement) {
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(final Object srcElement, final String t) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int level = (Integer) srcElement;
					List<TcUnit> mLists = new ArrayList<TcUnit>();
					if (level == SELECT_BRAND) {
						TcGroup<TcType> mTcBrands = (TcGroup<TcType>) JSONVerify
								.comsume2(new GroupParser<TcBrand>(
										new TcBrand2Parser()), t);
						for (TcType temp : mTcBrands) {
							mLists.add((TcUnit) temp);
						}
					} else if (level == SELECT_SERIES) {
						// 每个子品牌一组, 车系平铺成一个列表
						TcGroup<TcType> mTcSeriesItems = (TcGroup<TcType>) JSONVerify
								.comsume2(new GroupParser<TcCarSeriesItem>(
										new TcCarSeriesParser()), t);
						for (TcType temp : mTcSeriesItems) {
							TcCarSeriesItem item = (TcCarSeriesItem) temp;
							// updateSereis is called before SerialDetail is read; items whose
							// SerialDetail is null add nothing, so the series of all sub-brands
							// end up in one flat list.
							item.updateSereis();
							if (item.SerialDetail != null) {
								mLists.addAll(item.SerialDetail);
							}
						}
					} else {
						TcGroup<TcType> mTcModels = (TcGroup<TcType>) JSONVerify
								.comsume2(new GroupParser<TcModels>(
										new TcModelsParser()), t);
						for (TcType temp : mTcModels) {
							mLists.add((TcUnit) temp);
						}
					}
					Message msg = new Message();
					msg.what = level;
					msg.obj = mLists;
					mUIHandler.sendMessage(msg);
				} catch (Exception e) {
					// On failure only a toast is shown and no message is posted, so the list on
					// screen is left as it was.
					showToastInThread(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeProgressDialog();
			List<TcUnit> mLists = (List<TcUnit>) msg.obj;
			if (msg.what == SELECT_BRAND) {
				// Only the brand and series lists are kept, since those are the levels the title
				// rows can return to; the model list is shown and then dropped.
				mBrands = mLists;
			} else if (msg.what == SELECT_SERIES) {
				mSeries = mLists;
			}
			showList(msg.what, mLists);
		};
	};

	/**
	 * 显示某一级的列表, 品牌列表带字母索引
	 */
	private void showList(int level, List<TcUnit> mLists) {
		// Null means that level was never loaded; in that case the current list and titles stay as
		// they are.
		if (mLists == null) {
			return;
		}
		// Titles are updated first, so going back to a level also clears the selections below it.
		updateTitles(level);
		mTcSelectModelsAdapter.setSectionAdapter(mLists);
		mPinnedHeaderListView.setSelection(0);
		boolean isBrand = level == SELECT_BRAND;
		mTcSelectModelsAdapter.initParams(mPinnedHeaderListView, isBrand);
		mLetterView.setVisibility(isBrand ? View.VISIBLE : View.GONE);
		mLetterView.setOnTouchingLetterChangedListener(isBrand ? mTcSelectModelsAdapter
				: null);
	}

	/**
	 * 列表上方显示已选的品牌和车系
	 */
	private void updateTitles(int level) {
		// Clearing happens here rather than on the tap: after a brand tap the series list arrives
		// with level 334, which clears only the series, so the brand title shows the new brand.
		if (level == SELECT_BRAND) {
			mSelectBrand = null;
			mSelectSeries = null;
		} else if (level == SELECT_SERIES) {
			mSelectSeries = null;
		}
		if (mSelectBrand != null) {
			mMainTitleParent.setVisibility(View.VISIBLE);
			mMainTitle.setText(mSelectBrand.Name);
		} else {
			mMainTitleParent.setVisibility(View.GONE);
		}
		if (mSelectSeries != null) {
			mSubTitleParent.setVisibility(View.VISIBLE);
			mSubTitle.setText(mSelectSeries.SerialName);
		} else {
			mSubTitleParent.setVisibility(View.GONE);
		}
	}

	private final View.OnClickListener mItemListClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 行的 tag 是位置
			Object obj = mTcSelectModelsAdapter.getItem((Integer) v.getTag());
			if (obj instanceof TcBrand) {
				// The selection is stored at once, but the title rows change only when the next
				// list arrives in showList.
				mSelectBrand = (TcBrand) obj;
				if (mEndSelectType == SELECT_BRAND) {
					finishSelect(null);
				} else {
					loadData(SELECT_SERIES, mSelectBrand.Id);
				}
			} else if (obj instanceof TcCarSeries) {
				mSelectSeries = (TcCarSeries) obj;
				if (mEndSelectType == SELECT_SERIES) {
					finishSelect(null);
				} else {
					loadData(SELECT_MODELS, mSelectSeries.SerialID);
				}
			} else if (obj instanceof TcModels) {
				// A model always ends the selection, whatever end_select_type is.
				finishSelect((TcModels) obj);
			}
		}
	};

	/**
	 * 返回选择结果 (都是字符串)
	 */
	private void finishSelect(TcModels mTcModels) {
		Intent toIntent = new Intent();
		StringBuilder name = new StringBuilder();
		// Ids fall back to the caller's extras when that level was not picked here, for example
		// when the page started at series level with a given brand id.
		String brandId = getIntent().getStringExtra("select_models_brandid");
		if (mSelectBrand != null) {
			brandId = mSelectBrand.Id;
			toIntent.putExtra("select_models_brandname", mSelectBrand.Name);
			name.append(mSelectBrand.Name);
		}
		toIntent.putExtra("select_models_brandid", brandId);
		String seriesId = getIntent().getStringExtra("select_models_seriesid");
		if (mSelectSeries != null) {
			seriesId = mSelectSeries.SerialID;
			toIntent.putExtra("select_models_seriesname",
					mSelectSeries.SerialName);
			appendName(name, mSelectSeries.SerialName);
		}
		toIntent.putExtra("select_models_seriesid", seriesId);
		if (mTcModels != null) {
			toIntent.putExtra("select_models_modelsid", mTcModels.car_Id);
			toIntent.putExtra("select_models_modelsname", mTcModels.car_Name);
			appendName(name, mTcModels.car_Name);
		}
		// Parts are joined by single spaces and empty ones are skipped: brand A, series B and
		// model C give A B C, while brand A and model C alone give A C.
		toIntent.putExtra("select_models_name", name.toString());
		setResult(getResultCode(), toIntent);
		finish();
	}

	private void appendName(StringBuilder name, String part) {
		if (TextUtils.isEmpty(part)) {
			return;
		}
		if (name.length() > 0) {
			name.append(" ");
		}
		name.append(part);
	}
}
