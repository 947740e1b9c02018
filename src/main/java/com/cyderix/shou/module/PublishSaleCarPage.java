/*
 * Runs the form for publishing a quick-sale car listing and submits it to the server. Brand,
 * series and model come back from SelectModelsPage, and cities come back from SelectCityPage, all
 * through onActivityResult. First-licence month is picked on a year/month wheel dialog, and photos
 * come from the camera or album into six slots. toSumbit checks the fields in order, shows a toast
 * for the first failure, and otherwise posts everything with executeHttp. The reply is parsed on a
 * worker thread and handed to mUIHandler, which finishes the screen on success. Contact name and
 * phone are saved in onPause and restored in onResume.
 */
package com.cyderix.shou.module;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.http.AjaxParams;
import com.cyderix.common.utils.TcConstant;
import com.cyderix.common.utils.TcStrUtils;
import com.cyderix.common.view.wheel.AbOnWheelChangedListener;
import com.cyderix.common.view.wheel.AbStringWheelAdapter;
import com.cyderix.common.view.wheel.AbWheelView;
import com.cyderix.shou.R;
import com.cyderix.shou.common.util.ImageTools;
import com.cyderix.shou.common.util.PreferencesUtils;
import com.cyderix.shou.common.util.StringUtils;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static com.cyderix.shou.common.util.TcConstant.END_SELECT_BRAND;
import static com.cyderix.shou.common.util.TcConstant.END_SELECT_MODEL;
import static com.cyderix.shou.common.util.TcConstant.END_SELECT_SERIES;
import static com.cyderix.shou.common.util.TcConstant.SELECT_CITYS;

public class PublishSaleCarPage extends TcActivity {

	/**
	 * Photo slot (0 to 5) being edited. toSelectPic sets it before any popup opens, and the image
	 * results and the delete button read it, so it must be set before an image request starts.
	 */
	private int curPosition;
	private String cameraPath;
	/**
	 * Selected brand, series and model IDs. They are null until first chosen and "0" after a
	 * cascade or an empty result clears them; toSumbit rejects both states.
	 */
	private String mbID, mSerialID, mCarID;
	@ViewInject(id = R.id.publish_sale_car_brand)
	public TextView saleCarBrand;
	@ViewInject(id = R.id.publish_sale_car_series)
	public TextView saleCarSeries;
	@ViewInject(id = R.id.publish_sale_car_model)
	public TextView saleCarModel;
	@ViewInject(id = R.id.publish_sale_car_mile)
	public EditText mTcCarPublishMiles;
	@ViewInject(id = R.id.publish_sale_car_cardtime)
	public TextView mTcCarCardTime;
	@ViewInject(id = R.id.publish_sale_car_price)
	public EditText mTcCarPublishPreSale;
	@ViewInject(id = R.id.publish_sale_car_cardcity)
	public TextView mTcCarCardCity;
	@ViewInject(id = R.id.publish_sale_car_city1)
	public TextView saleCarCity1;
	@ViewInject(id = R.id.publish_sale_car_city2)
	public TextView saleCarCity2;
	@ViewInject(id = R.id.publish_sale_car_city3)
	public TextView saleCarCity3;
	@ViewInject(id = R.id.publish_sale_car_contact)
	public EditText mCarContact;
	@ViewInject(id = R.id.publish_sale_car_phone)
	public EditText mCarPhone;
	@ViewInject(id = R.id.publish_sale_car_descript)
	public EditText saleCarDescript;
	@ViewInject(id = R.id.seek_sale_sumbit)
	public View focusView;

	/**
	 * Popups are sized to the full screen; the size is read once, when the class loads.
	 */
	private static final int tempW = TcApplication.getInstance()
			.getScreenWidth();
	private static final int tempH = TcApplication.getInstance()
			.getScreenHeight();

	/**
	 * Camera output file for the pending capture; onActivityResult reads it, then deletes it.
	 */
	private String tempImgPath;

	/**
	 * onActivityResult tests these two codes first. Every other result is dispatched by matching
	 * resultCode against END_SELECT_* and SELECT_CITYS.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;

	/**
	 * ID of the licence-plate city, sent as "carLocus".
	 */
	private String mCardCityID;
	private PopupWindow mCarPicPopupWindow, mCarCityPopupWindow;
	/**
	 * Chosen post areas. onActivityResult blocks duplicates by city name, and updatePostAreaGroup
	 * shows at most the first three.
	 */
	private ArrayList<TempPostArea> postArea;
	/**
	 * Entry being replaced while SELECT_CITYS is pending; null means the result adds a new entry.
	 */
	private TempPostArea curPostArea;
	private View mTimeChooseDialog;
	private List<String> mMonthLists;

	/**
	 * Six photo slots. Each holds the path of a compressed JPEG under cameraPath, or null/empty
	 * when the slot is unused; empty slots are skipped on submit.
	 */
	private String[] imgGroups = new String[6];
	/**
	 * Tells the pending SELECT_CITYS result where to go: true for the plate city, false for a post
	 * area.
	 */
	private boolean carCity = false;

	@Override
	public void initLayout() {
		setTcContentView(R.layout.activity_publish_sale_car_page);
		mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		mTcTitleBar.setTitleText("发布急售");
		mTcTitleBar.setTitleTextBold(true);
		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) this.getResources().getDimension(R.dimen.text_size_level5)));
		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);
		mTcCarCardTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeChooseDialog(mTcCarCardTime);
			}
		});
		// postArea is still null here, so only the first, empty city field is shown.
		this.updatePostAreaGroup();
		// Directory where compressed photos are written and later uploaded.
		cameraPath= StringUtils.initCameraPath(this.getApplicationContext(), "/Pics/");
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tempLinMan = PreferencesUtils.getStringPreference(this,
				"user_config", "public_linman", "");
		// Stored values are applied only when non-empty. Returning from a picker screen is safe,
		// because onPause has just saved what was typed.
		if (!TextUtils.isEmpty(tempLinMan))
			mCarContact.setText(tempLinMan);

		String tempPhone = PreferencesUtils.getStringPreference(this,
				"user_config", "public_phone", "");
		if (!TextUtils.isEmpty(tempPhone))
			mCarPhone.setText(tempPhone);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferencesUtils.setStringPreferences(this, "user_config",
				"public_linman", mCarContact.getText().toString());
		PreferencesUtils.setStringPreferences(this, "user_config", "public_phone",
				mCarPhone.getText().toString());
	}
	
	public void toSumbit(View v) {
		// "0" is what a cleared brand, series or model leaves.
		if (TextUtils.isEmpty(mbID) || mbID.equals("0")) {
			showToastInThread("车辆品牌不能为空!");
		} else if (TextUtils.isEmpty(mSerialID) || mSerialID.equals("0")) {
			showToastInThread("车辆车系不能为空!");
		} else if (TextUtils.isEmpty(mCarID) || mCarID.equals("0")) {
			showToastInThread("车辆车型不能为空!");
		} else if (isEmpty(mTcCarPublishMiles)) {
			showToastInThread("行驶里程不可为空！");
		} else {
			String str = mTcCarPublishMiles.getText().toString();
			float curMiles;
			try {
				curMiles = Float.parseFloat(str);
			} catch (NumberFormatException e) { // "." alone is out of range
				curMiles = -1;
			}
			if (curMiles < 0 || curMiles > 60) {
				showToastInThread("请检查行驶里程是否在0-60万公里之间！");
				return;
			}
			String cardTime = mTcCarCardTime.getText().toString();
			// A blank licence date is sent as "未上牌", the same marker the year wheel offers.
			if (TextUtils.isEmpty(cardTime)) {
				cardTime = "未上牌";
			}
			if (!cardTime.equals("未上牌")) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;

				// Expects "year-month" split on "-", with the year at index 0. A month later than
				// the current one is rejected only in the current year; any earlier year passes
				// whatever the month.
				String[] yearOrManth = cardTime.split("-");
				int selectMonth = Integer.parseInt(yearOrManth[1]);
				int selectYear = Integer.parseInt(yearOrManth[0]);

				if (selectYear == year && selectMonth > month) {
					showToastInThread("首次上牌日期不能晚于当前年月");
					return;
				}
			}
			if (isEmpty(mTcCarPublishPreSale)) {
				showToastInThread("预售价格不能为空！");
			} else if (!isValidNumber(mTcCarPublishPreSale, 0.2f, 999.99f)) {
				showToastInThread("价格区间为0.20到999.99万之间");
			} else if (isEmpty(mTcCarCardCity)) {
				showToastInThread("车牌所在地不能为空！");
			} else if (isEmpty(mCarContact)) {
				showToastInThread("联系人不能为空！");
			} else if (isEmpty(mCarPhone)) {
				showToastInThread("手机号不能为空！");
			} else if (postArea == null || postArea.isEmpty()) {
				showToastInThread("至少选择一个投放区域！");
			} else {
				// Without a logged-in user nothing is sent and LoginPage opens instead; the form
				// keeps its contents.
				if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
					String evuId = "0";
					if (((TcApplication) TcApplication.getInstance()).hasUserInfo()) {
						evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
					}
					AjaxParams params = new AjaxParams();
					params.put("memberId", evuId);
					params.put("mBrandId", mbID);
					params.put("seriesId", mSerialID);
					params.put("carTypeId", mCarID);
					params.put("mileage", mTcCarPublishMiles.getText()
							.toString());
					params.put("OnLicenceTime", cardTime);
					params.put("price", mTcCarPublishPreSale.getText()
							.toString());
					params.put("carLocus", mCardCityID);
					params.put("linkMan", mCarContact.getText().toString());
					params.put("mobile", mCarPhone.getText().toString());
					// Post-area IDs are joined with commas; IDs 12 and 34 give "12,34".
					StringBuffer sBuffer = new StringBuffer();
					for (TempPostArea item : postArea) {
						if (sBuffer.length() > 0) {
							sBuffer.append(",");
						}
						sBuffer.append(item.cityID);
					}
					params.put("postArea", sBuffer.toString());
					if (!isEmpty(saleCarDescript)) {
						params.put("description", saleCarDescript.getText()
								.toString());
					}
					// Each filled slot is added in slot order under the same "carImages" key. A
					// file that cannot be attached is skipped.
					for (String imgPath : imgGroups) {
						if (!TextUtils.isEmpty(imgPath))
							try {
								params.put(new String("carImages"), new File(
										imgPath));
							} catch (Exception e) {
							}
					}

					String requestUrl = TcServerApi
							.getRequestUrl("http://app.usedcar.example/api/AddSaleItem", "");
					// Progress and outcome of this request reach the onTcStart, onTcSuccess and
					// onTcFailure overrides below.
					executeHttp(this, true, requestUrl, params);					
					// Saved here as well, so the contact persists even if the screen finishes on
					// success.
					PreferencesUtils.setStringPreferences(this, "user_config",
							"public_linman", mCarContact.getText().toString());
					PreferencesUtils.setStringPreferences(this, "user_config",
							"public_phone", mCarPhone.getText().toString());
				} else {
					toActivity(LoginPage.class);
				}
			}
		}
	}

	/**
	 * Bounds are inclusive. Text that Float cannot parse counts as invalid.
	 */
	private boolean isValidNumber(TextView mTextView, float min, float max) {
		String text = mTextView.getText().toString();
		float content;
		try {
			content = Float.parseFloat(text);
		} catch (NumberFormatException e) { // "." alone
			return false;
		}
		return !(content < min || content > max);
	}

	/**
	 * "请选择" is placeholder text and counts as empty.
	 */
	private boolean isEmpty(TextView mTextView) {
		String text = mTextView.getText().toString();
		return (TextUtils.isEmpty(text) || text.equals("请选择"));
	}

	/**
	 * The dialog view is inflated once and reused, so initWheelDate re-binds its adapters and
	 * buttons on every show. The month list "01" to "12" is also built once.
	 */
	private void showTimeChooseDialog(TextView mParentTextView) {
		if (mTimeChooseDialog == null) {
			mTimeChooseDialog = mInflater.inflate(
					R.layout.tc_car_publish_choose_date_dialog, null);
		}
		if (mMonthLists == null) {
			mMonthLists = new ArrayList<String>();
			for (int i = 1; i < 13; i++) {
				if (i < 10) {
					mMonthLists.add("0" + i);
				} else {
					mMonthLists.add(String.valueOf(i));
				}
			}
		}
		// Years run from current minus 20 up to the current year, followed by "未上牌" at index 21.
		// Default index 20 is therefore the current year.
		List<String> mYearLists = new ArrayList<String>();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int defaultItem = 20;
		for (int i = defaultItem; i >= 0; i--) {
			mYearLists.add(String.valueOf(year - i));
		}
		mYearLists.add("未上牌");
		initWheelDate(mTimeChooseDialog, mParentTextView, mYearLists,
				mMonthLists, defaultItem);
		showDialog(TcConstant.DIALOGBOTTOM, mTimeChooseDialog);
	}

	/***
	 * 日期选择
	 */
	private void initWheelDate(View mDateView, TextView mText,
			List<String> yearList, List<String> monthList, int defaultItem) {
		AbWheelView mWheelViewY = (AbWheelView) mDateView
				.findViewById(R.id.tc_car_publish_year);
		AbWheelView mWheelViewM = (AbWheelView) mDateView
				.findViewById(R.id.tc_car_publish_month);
		Button okBtn = (Button) mDateView.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) mDateView.findViewById(R.id.cancelBtn);

		mWheelViewY.setCenterSelectDrawable(this.getResources().getDrawable(
				R.drawable.wheel_select));
		mWheelViewM.setCenterSelectDrawable(this.getResources().getDrawable(
				R.drawable.wheel_select));

		initWheelDatePicker(mText, mWheelViewY, mWheelViewM, defaultItem,
				okBtn, cancelBtn, yearList, monthList);
	}

	/**
	 * 日期选择器
	 * 
	 * @param mText
	 * @param mWheelViewY
	 * @param mWheelViewM
	 * @param defaultItem
	 * @param okBtn
	 * @param cancelBtn
	 * @param yearLists
	 * @param monthLists
	 */
	private void initWheelDatePicker(final TextView mText,
			final AbWheelView mWheelViewY, final AbWheelView mWheelViewM,
			int defaultItem, Button okBtn, Button cancelBtn,
			List<String> yearLists, List<String> monthLists) {

		AbStringWheelAdapter mAbAdapterY = new AbStringWheelAdapter(yearLists,
				TcStrUtils.strLength("未上牌"));
		mWheelViewY.setAdapter(mAbAdapterY);
		mWheelViewY.setCyclic(false);
		mWheelViewY.setLabel("年");
		// Clamps the default into the list. With 22 entries, 20 stays 20, and a value of 30 would
		// become 21.
		defaultItem = defaultItem < 0 ? 0 : defaultItem;
		defaultItem = defaultItem > yearLists.size() - 1 ? yearLists.size() - 1
				: defaultItem;
		mWheelViewY.setCurrentItem(defaultItem);
		mWheelViewY.setValueTextSize(32);
		mWheelViewY.setLabelTextSize(30);
		mWheelViewY.setLabelTextColor(Color.argb(0X80, 0x00, 0x00, 0x00));

		// Month wheel starts on the current month; Calendar months are 0-based, so index month - 1
		// selects it.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		AbStringWheelAdapter mAbAdapterM = new AbStringWheelAdapter(monthLists,
				TcStrUtils.strLength(" 01 "));
		mWheelViewM.setAdapter(mAbAdapterM);
		mWheelViewM.setCyclic(false);
		mWheelViewM.setLabel("月");
		mWheelViewM.setCurrentItem(month - 1);
		mWheelViewM.setValueTextSize(32);
		mWheelViewM.setLabelTextSize(30);
		mWheelViewM.setLabelTextColor(Color.argb(0X80, 0x00, 0x00, 0x00));

		AbOnWheelChangedListener wheelListener_year = new AbOnWheelChangedListener() {
			@Override
			public void onChanged(AbWheelView wheel, int oldValue, int newValue) {
				int mDIndex = mWheelViewM.getCurrentItem();
				mWheelViewM.setCurrentItem(mDIndex);
			}
		};
		mWheelViewY.addChangingListener(wheelListener_year);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialogInThread(TcConstant.REMOVE_DIALOGBOTTOM);

				int indexYear = mWheelViewY.getCurrentItem();
				String year = mWheelViewY.getAdapter()
						.getItem(indexYear);

				int indexMonth = mWheelViewM.getCurrentItem();
				String month = mWheelViewM.getAdapter().getItem(
						indexMonth);
				// "未上牌" is stored as-is, and toSumbit skips its date check for it. Any other value
				// must keep the "-" separator that toSumbit splits on.
				if (year.equals("未上牌")) {
					mText.setText(year);
				} else {
					mText.setText(TcStrUtils
							.dateTimeFormat(year + "-" + month));
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialogInThread(TcConstant.REMOVE_DIALOGBOTTOM);
			}
		});

	}

	/**
	 * No equals is defined, so postArea.indexOf matches by identity; lookups by city go through
	 * getThePostArea and the name.
	 */
	private class TempPostArea {
		String cityID;
		String cityName;
	}

	/***
	 * 获得图片
	 * 
	 * @param isAdd
	 */

	private void initCarPicPopupWindows(boolean isAdd, final ImageView mImageView) {
		// Any earlier popup is dismissed and dropped so only one picture popup exists at a time.
		if (mCarPicPopupWindow != null) {
			if (mCarPicPopupWindow.isShowing())
				mCarPicPopupWindow.dismiss();
			mCarPicPopupWindow = null;
		}
		mCarPicPopupWindow = new PopupWindow(this);
		mCarPicPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		mCarPicPopupWindow.setWidth(tempW);
		mCarPicPopupWindow.setHeight(tempH);
		mCarPicPopupWindow.setOutsideTouchable(true);
		mCarPicPopupWindow.setFocusable(true);
		mCarPicPopupWindow.setAnimationStyle(R.style.AnimBottom);
		View picDialog;
		// isAdd true offers camera or album. false offers replace or delete for the filled slot in
		// curPosition.
		if (isAdd) {
			picDialog = mInflater
					.inflate(R.layout.tc_pic_dialog_layout, null);
			picDialog.findViewById(R.id.pic_dialog_photograp)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							getImageFromCamera();
							mCarPicPopupWindow.dismiss();
						}
					});
			picDialog.findViewById(R.id.pic_dialog_album).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							getImageFromAlbum();
							mCarPicPopupWindow.dismiss();
						}
					});

		} else {
			picDialog = mInflater.inflate(R.layout.tc_pic_dialog_layout2, null);
			picDialog.findViewById(R.id.pic_dialog_replace).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Replace reopens the popup in add mode; curPosition is unchanged, so
							// the new picture overwrites the same slot.
							initCarPicPopupWindows(true, mImageView);
						}
					});
			picDialog.findViewById(R.id.pic_dialog_del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes the compressed file from disk, clears the slot and resets
							// the thumbnail to the add icon.
							String delImg = imgGroups[curPosition];
							if (!TextUtils.isEmpty(delImg)) {
								new File(delImg).delete();
								imgGroups[curPosition] = null;
								updateCarImgs(curPosition);	
							}							
							mCarPicPopupWindow.dismiss();
						}
					});
		}

		picDialog.findViewById(R.id.pic_dialog_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCarPicPopupWindow.dismiss();
					}
				});
		mCarPicPopupWindow.setContentView(picDialog);
		mCarPicPopupWindow.showAtLocation(
				findViewById(R.id.publish_sale_car_root), Gravity.BOTTOM, 0, 0);
	}

	/***
	 * 拍照获取图片
	 */
	protected void getImageFromCamera() {
		// The camera writes the full image to tempImgPath. Requesting focus on the submit view
		// takes focus off the text fields.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		tempImgPath = getFileName();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(tempImgPath)));
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		focusView.setFocusable(true);
		focusView.setFocusableInTouchMode(true);
		focusView.requestFocus();
	}

	/**
	 * Names are millisecond timestamps; mkdir creates only the last directory level.
	 */
	private String getFileName() {
		String saveDir = Environment.getExternalStorageDirectory() + "/myPic";
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return saveDir + "/" + System.currentTimeMillis() + ".jpg";
	}

	/***
	 * 从本地相册选取图片
	 */
	protected void getImageFromAlbum() {
		Intent getAlbum = new Intent(Intent.ACTION_PICK);
		getAlbum.setType("image/*");
		startActivityForResult(getAlbum, REQUEST_CODE_PICK_IMAGE);
		focusView.setFocusable(true);
		focusView.setFocusableInTouchMode(true);
		focusView.requestFocus();
	}
	/**
	 * An unknown view ID leaves the previous curPosition. An empty slot opens the add popup, and a
	 * filled one opens replace/delete.
	 */
	public void toSelectPic(View v) {
		switch (v.getId()) {
		case R.id.sale_car_pic1:
			curPosition = 0;
			break;
		case R.id.sale_car_pic2:
			curPosition = 1;
			break;
		case R.id.sale_car_pic3:
			curPosition = 2;
			break;
		case R.id.sale_car_pic4:
			curPosition = 3;
			break;
		case R.id.sale_car_pic5:
			curPosition = 4;
			break;
		case R.id.sale_car_pic6:
			curPosition = 5;
			break;
		default:
			break;
		}	
		initCarPicPopupWindows(TextUtils.isEmpty(imgGroups[curPosition]), (ImageView) v);	
	}
	
	/**
	 * Maps a slot index back to its image view; indexes outside 0 to 5 do nothing.
	 */
	private void updateCarImgs(int i) {
		switch (i) {
		case 0:			
			setThumbnailImg(findViewById(R.id.sale_car_pic1),i);
			break;
		case 1:
			setThumbnailImg(findViewById(R.id.sale_car_pic2),i);
			break;
		case 2:
			setThumbnailImg(findViewById(R.id.sale_car_pic3),i);
			break;
		case 3:
			setThumbnailImg(findViewById(R.id.sale_car_pic4),i);
			break;
		case 4:
			setThumbnailImg(findViewById(R.id.sale_car_pic5),i);
			break;
		case 5:
			setThumbnailImg(findViewById(R.id.sale_car_pic6),i);
			break;
		default:
			break;
		}	
	}
	
	/**
	 * The view's tag mirrors the slot: the image path with a 120x120 thumbnail, or null with the
	 * add icon.
	 */
	private void setThumbnailImg(View picView,int position) {		
		if (TextUtils.isEmpty(imgGroups[position])) {
			picView.setTag(null);
			picView.setBackgroundResource(R.drawable.compose_pic_big_add_highlighted);
		} else {
			picView.setTag(imgGroups[position]);			
			picView.setBackgroundDrawable(new BitmapDrawable(ImageTools.getImageThumbnail(imgGroups[position], 120, 120)));			
		}
	}
	

	/***
	 * 投放区域选择
	 * 
	 * @param textView
	 */
	private void initCarCityPopupWindows(final View textView) {
		// Replace records the matching entry in curPostArea so the returned city overwrites it in
		// place. Delete removes the entry by its shown name.
		if (mCarCityPopupWindow != null) {
			if (mCarCityPopupWindow.isShowing())
				mCarCityPopupWindow.dismiss();
			mCarCityPopupWindow = null;
		}
		mCarCityPopupWindow = new PopupWindow(this);
		mCarCityPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		mCarCityPopupWindow.setWidth(tempW);
		mCarCityPopupWindow.setHeight(tempH);
		mCarCityPopupWindow.setOutsideTouchable(true);
		mCarCityPopupWindow.setFocusable(true);
		mCarCityPopupWindow.setAnimationStyle(R.style.AnimBottom);
		View saleSaleDialog = mInflater.inflate(
				R.layout.tc_seek_sale_dialog_layout, null);

		mCarCityPopupWindow.setContentView(saleSaleDialog);
		mCarCityPopupWindow.showAtLocation(
				findViewById(R.id.publish_sale_car_root), Gravity.BOTTOM, 0, 0);

		saleSaleDialog.findViewById(R.id.seek_sale_dialog_replace)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String name = ((TextView) textView).getText()
								.toString();
						curPostArea = getThePostArea(name);
						Intent toIntent = new Intent(PublishSaleCarPage.this,
								SelectCityPage.class);
						toIntent.putExtra("save_select_result", false);
						startActivityForResult(toIntent, SELECT_CITYS);
						mCarCityPopupWindow.dismiss();
					}
				});
		saleSaleDialog.findViewById(R.id.seek_sale_dialog_delete)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String name = ((TextView) textView).getText()
								.toString();
						updatePostItems(name);
						mCarCityPopupWindow.dismiss();
					}
				});

		saleSaleDialog.findViewById(R.id.seek_sale_dialog_cancel)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCarCityPopupWindow.dismiss();
					}
				});

	}

	/***
	 * 选择车辆城市
	 * 
	 * @param v
	 */
	public void toSelectCity(View v) {
		// Which view was tapped decides carCity. Setting curPostArea to null makes a post-area
		// result append, unless the replace popup sets it later.
		carCity = v.getId() == R.id.publish_sale_car_cardcity;
		if (this.carCity) {
			Intent toIntent = new Intent(PublishSaleCarPage.this,
					SelectCityPage.class);
			toIntent.putExtra("save_select_result", false);
			startActivityForResult(toIntent, SELECT_CITYS);
		} else {
			curPostArea = null;
			String curContent = ((TextView) v).getText().toString();
			if (TextUtils.isEmpty(curContent)) {
				Intent toIntent = new Intent(PublishSaleCarPage.this,
						SelectCityPage.class);
				toIntent.putExtra("save_select_result", false);
				startActivityForResult(toIntent, SELECT_CITYS);
			} else {
				initCarCityPopupWindows(v);
			}
		}
	}

	/***
	 * 选择车辆品牌
	 * 
	 * @param v
	 */
	public void toSelectBrand(View v) {
		toModelPage(END_SELECT_BRAND);
	}

	/***
	 * 选择车辆车系
	 * 
	 * @param v
	 */
	public void toSelectSeries(View v) {
		// Series needs a brand; model needs both brand and series. Only emptiness is checked here.
		if (TextUtils.isEmpty(mbID)) {
			showToastInThread("请先选择品牌");
		} else {
			toModelPage(END_SELECT_SERIES);
		}
	}

	/***
	 * 选择车辆车型
	 * 
	 * @param v
	 */
	public void toSelectModel(View v) {
		if (TextUtils.isEmpty(mbID)) {
			showToastInThread("请先选择品牌");
		} else if (TextUtils.isEmpty(mSerialID)) {
			showToastInThread("请先选择车系");
		} else {
			toModelPage(END_SELECT_MODEL);
		}
	}

	/**
	 * The request code equals endValue. Series selection gets the brand ID, and model selection
	 * gets the series ID.
	 */
	private void toModelPage(int endValue) {
		Intent toIntent = new Intent(PublishSaleCarPage.this,
				SelectModelsPage.class);
		toIntent.putExtra("end_select_type", endValue);
		if (endValue == END_SELECT_SERIES) {
			toIntent.putExtra("select_models_brandid", mbID);
		} else if (endValue == END_SELECT_MODEL) {
			toIntent.putExtra("select_models_seriesid", mSerialID);
		}
		startActivityForResult(toIntent, endValue);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null || resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_IMAGE) {
				// The album picture is decoded, re-encoded as JPEG at quality 100, then passed to
				// ImageTools.compressImage under a new timestamped path in cameraPath. If any step
				// throws, the slot keeps its old value.
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				Bitmap photo;
				try {
					photo = BitmapFactory.decodeStream(cr.openInputStream(uri));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] photoBytes = baos.toByteArray();
					imgGroups[curPosition] = cameraPath + "/"
							+ System.currentTimeMillis() + ".jpg";
					ImageTools.compressImage(this, photoBytes,
							imgGroups[curPosition], 0);	
					updateCarImgs(curPosition);
				} catch (Exception e) {
				}

			} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
				// 获取相机返回的数据
				if (!TextUtils.isEmpty(tempImgPath)) {
					// The camera temp file is deleted in finally whether or not it was read. Only
					// bytes that were read are compressed into cameraPath.
					File mFile = new File(tempImgPath);
					byte[] photoBytes = null;
					try {
						photoBytes = FileUtils.readFileToByteArray(mFile);
					} catch (Exception e) {
					} finally {
						if (mFile != null) {
							mFile.delete();
						}
					}
					if (photoBytes != null) {
						imgGroups[curPosition] = cameraPath + "/"
								+ System.currentTimeMillis() + ".jpg";
						ImageTools.compressImage(this, photoBytes,
								imgGroups[curPosition], 0);	
						updateCarImgs(curPosition);
					}
				}
			} else {
				switch (resultCode) {
				case END_SELECT_BRAND:
					String mbID = data
							.getStringExtra("select_models_brandid");
					String brandName = data
							.getStringExtra("select_models_brandname");
					// A changed or cleared brand resets series and model to "0". For example, old
					// "5" and new "5" keeps them, while old "5" and new "7" clears them. Old "5"
					// with an empty result sets the brand to "0", which fails the equality test
					// and clears them as well. On the first choice (old null) there is nothing to
					// reset.
					String oldBrandID = this.mbID;
					if (TextUtils.isEmpty(mbID)) {
						this.mbID = "0";
						saleCarBrand.setText("");
					} else {
						saleCarBrand.setText(brandName);
						this.mbID = mbID;
					}
					if (TextUtils.isEmpty(oldBrandID) || !this.mbID.equals("0") && this.mbID.equals(oldBrandID)) {
						break;
					} else {
						mSerialID = "0";
						saleCarSeries.setText("");
						mCarID = "0";
						saleCarModel.setText("");
						break;
					}
				case END_SELECT_SERIES:
					String mSerialID = data
							.getStringExtra("select_models_seriesid");
					String seriesName = data
							.getStringExtra("select_models_seriesname");
					// Same cascade one level down: a changed or cleared series resets only the
					// model.
					String oldSeriesID = this.mSerialID;
					if (TextUtils.isEmpty(mSerialID)) {
						this.mSerialID = "0";
						saleCarSeries.setText("");
					} else {
						saleCarSeries.setText(seriesName);
						this.mSerialID = mSerialID;
					}
					if (TextUtils.isEmpty(oldSeriesID) || !this.mSerialID.equals("0")
							&& this.mSerialID.equals(oldSeriesID)) {
						break;
					} else {
						mCarID = "0";
						saleCarModel.setText("");
						break;
					}
				case END_SELECT_MODEL:
					mCarID = data.getStringExtra("select_models_modelsid");
					String modelName = data
							.getStringExtra("select_models_modelsname");
					if (TextUtils.isEmpty(mCarID)) {
						mCarID = "0";
						saleCarModel.setText("");
					} else {
						saleCarModel.setText(modelName);
					}
					break;
				case SELECT_CITYS:
					String mCurCityName = data
							.getStringExtra("select_city_name");
					String mCurCityID = data.getStringExtra("select_city_id");
					if (!TextUtils.isEmpty(mCurCityName)
							&& !TextUtils.isEmpty(mCurCityID)) {
						if (carCity) {
							mCardCityID = mCurCityID;
							mTcCarCardCity.setText(mCurCityName);
						} else {
							if (curPostArea == null) {
								curPostArea = new TempPostArea();
							}
							// A city whose name is already listed is ignored. When replacing "A"
							// with "B", A's entry is rewritten to B, and indexOf finds the entry
							// so it is not added twice.
							if (getThePostArea(mCurCityName) == null) {
								curPostArea.cityID = mCurCityID;
								curPostArea.cityName = mCurCityName;
								if (postArea == null) {
									postArea = new ArrayList<TempPostArea>();
								}
								if (postArea.indexOf(curPostArea) == -1) {
									postArea.add(curPostArea);
								}
								updatePostAreaGroup();
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows the filled fields plus one empty field after them as the add slot. 0 entries show only
	 * field 1, empty. 1 entry shows field 1 filled and field 2 empty. 3 entries fill all three
	 * fields.
	 */
	private void updatePostAreaGroup() {
		saleCarCity1.setVisibility(View.INVISIBLE);
		saleCarCity1.setText("");
		saleCarCity2.setVisibility(View.INVISIBLE);
		saleCarCity2.setText("");
		saleCarCity3.setVisibility(View.INVISIBLE);
		saleCarCity3.setText("");
		int postSize = 0;
		if (postArea != null && !postArea.isEmpty()) {
			postSize = postArea.size();
		}
		if (postSize == 0) {
			saleCarCity1.setVisibility(View.VISIBLE);
			saleCarCity1.setText("");
		} else if (postSize == 1) {
			TempPostArea temp = postArea.get(0);
			saleCarCity1.setVisibility(View.VISIBLE);
			saleCarCity1.setText(temp.cityName);
			saleCarCity2.setVisibility(View.VISIBLE);
		} else if (postSize == 2) {
			TempPostArea temp = postArea.get(0);
			saleCarCity1.setVisibility(View.VISIBLE);
			saleCarCity1.setText(temp.cityName);
			temp = postArea.get(1);
			saleCarCity2.setVisibility(View.VISIBLE);
			saleCarCity2.setText(temp.cityName);
			saleCarCity3.setVisibility(View.VISIBLE);
		} else if (postSize == 3) {
			TempPostArea temp = postArea.get(0);
			saleCarCity1.setVisibility(View.VISIBLE);
			saleCarCity1.setText(temp.cityName);
			temp = postArea.get(1);
			saleCarCity2.setVisibility(View.VISIBLE);
			saleCarCity2.setText(temp.cityName);
			temp = postArea.get(2);
			saleCarCity3.setVisibility(View.VISIBLE);
			saleCarCity3.setText(temp.cityName);
		}
	}

	/**
	 * Returns the first entry with that name, or null when the list is null, empty or has no
	 * match.
	 */
	private TempPostArea getThePostArea(String cityName) {
		if (postArea != null && !postArea.isEmpty()) {
			for (TempPostArea temp : postArea) {
				if (temp.cityName.equals(cityName)) {
					return temp;
				}
			}
		}
		return null;
	}

	private void updatePostItems(String cityName) {
		if (postArea != null && !postArea.isEmpty()) {
			for (TempPostArea temp : postArea) {
				if (temp.cityName.equals(cityName)) {
					// The break must follow the removal; continuing the for-each after remove
					// would throw ConcurrentModificationException.
					postArea.remove(temp);
					break;
				}
			}
			updatePostAreaGroup();
		}
	}

	@Override
	public void onTcStart(Object srcElement) {
		// Blocks the form with a progress dialog until mUIHandler or onTcFailure removes it.
		showProgressDialog("正在上传，请稍后...");
	}

	/**
	 * Created on the main thread, so messages run on the UI thread. true toasts curMessage, sets
	 * result 1 and finishes; false only toasts. A null obj from a parse failure just drops the
	 * progress dialog.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Boolean) {
				if (((Boolean) msg.obj).booleanValue()) {
					showToastInThread(curMessage);
					setResult(1);
					finish();
				} else {
					showToastInThread(curMessage);
				}
			} else if (msg.obj instanceof String) {
				showToastInThread(msg.obj.toString());
			}
			removeProgressDialog();
		}

	};
	/**
	 * Default toast text, used when the reply has no "Message". It is written by the parsing
	 * thread and read by mUIHandler.
	 */
	private String curMessage = "操作成功";

	@Override
	public void onTcSuccess(Object srcElement, final String t) {
		// Parsing runs on a new thread and the outcome goes to mUIHandler. msg.obj stays null if
		// parsing throws, and a reply without "Success" counts as failure.
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.obj = null;
				try {
					JSONObject jo = new JSONObject(t);
					boolean isSuccess = false;
					if (jo.has("Success")) {
						isSuccess = jo.getBoolean("Success");
					}
					if (jo.has("Message")) {
						curMessage = jo.getString("Message");
					}
					msg.obj = isSuccess;
				} catch (AMarsException ae) {
					if (TcConstant.DEBUG)
						showToastInThread(ae.getMessage());
				} catch (JSONException je) {
					if (TcConstant.DEBUG)
						showToastInThread(je.getMessage());
				}
				mUIHandler.sendMessage(msg);
			}
		}).start();

	}

	@Override
	public void onTcFailure(Object srcElement, Throwable t, int errorNo,
			String strMsg) {
		// Failure skips mUIHandler, so the progress dialog is removed here directly before the
		// error text is shown.
		removeProgressDialog();
		showToastInThread(strMsg);
	}
}
