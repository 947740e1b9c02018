/*
 * Shows the detail page for one car listing. initLayout reads the intent extras, builds the title
 * bar with a collect button and calls loadData, which requests the detail. onTcSuccess parses each
 * reply on a new thread and posts the result to mUIHandler. mUIHandler then fills the text fields,
 * the picture pager and the recommended-car list on the UI thread. Collect requests go through
 * trackCar. The first argument it gives executeHttp is either the AddTrace endpoint or a
 * recommended car id, and onTcSuccess reads it back as srcElement to tell a collect reply from the
 * detail reply.
 */
package com.cyderix.shou.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyderix.common.MarsBitmap;
import com.cyderix.common.annotation.view.ViewInject;
import com.cyderix.common.view.TcTitleBar;
import com.cyderix.shou.R;
import com.cyderix.shou.common.parser.TcDetailCarParser;
import com.cyderix.shou.common.render.view.LinearLayoutForListView;
import com.cyderix.shou.common.render.view.TcSlidingPlayView;
import com.cyderix.shou.common.util.DateUtils;
import com.cyderix.shou.common.util.ImageTools;
import com.cyderix.shou.common.util.JSONVerify;
import com.cyderix.shou.config.TcServerApi;
import com.cyderix.shou.entlty.TcCar;
import com.cyderix.shou.entlty.TcDetailCar;
import com.cyderix.shou.global.TcActivity;
import com.cyderix.shou.global.TcApplication;

import org.json.JSONObject;

public class CarDetailPage extends TcActivity
{

	private ImageView collectImgView;
	/**
	 * Taken from the intent and never updated here. After a successful collect, the handler
	 * instead swaps the icon and removes the click listener.
	 */
	private boolean isCollected;
	/**
	 * Used only to build the detail request. Collect requests use the CarId of the loaded detail.
	 */
	private String carId;
	/**
	 * Stays "0" when the application has no user info. It is sent as memberId with the detail
	 * request and as EvuId with collect requests.
	 */
	private String evuId;

	/**
	 * Chooses carSourceType 2 rather than 1 in the request, the dealer icon, and whether the
	 * dealer name row is shown.
	 */
	private boolean isBusinessCar;

	/**
	 * Written on the worker thread in onTcSuccess and stays null until a detail parses. The click
	 * handlers, the radio listener and onTcFailure check it for null.
	 */
	private TcDetailCar mCarDetail;

	@ViewInject(id = R.id.car_detail_name)
	public TextView mCarDetailName;

	@ViewInject(id = R.id.car_detail_publish_time)
	public TextView mCarDetailTime;

	@ViewInject(id = R.id.car_detail_mile)
	public TextView mCarDetailMile;

	@ViewInject(id = R.id.car_detail_type)
	public ImageView mCarDetailType;

	@ViewInject(id = R.id.car_detail_business_cardtime)
	public TextView mCarDetailCardTime;

	@ViewInject(id = R.id.car_detail_business_age)
	public TextView mCarDetailAge;

	@ViewInject(id = R.id.car_detail_business_price)
	public TextView mCarDetailPrice;

	@ViewInject(id = R.id.car_detail_business_name)
	public TextView mCarDetailBusinessName;

	@ViewInject(id = R.id.car_detail_business_descript)
	public TextView mCarDetailBusinessDescript;

	@ViewInject(id = R.id.car_detail_sms)
	public ImageView mCarDetailSMS;

	@ViewInject(id = R.id.car_detail_contact)
	public TextView mCarDetailContact;

	@ViewInject(id = R.id.car_detail_contact_name)
	public TextView mCarDetailContactName;

	@ViewInject(id = R.id.car_detail_recommend_cars)
	public LinearLayoutForListView mCarDetailRecommendCars;

    @ViewInject(id = R.id.car_detail_recommend)
    public RadioGroup mCarDetailRecommend;

	@ViewInject(id = R.id.car_detail_radio0)
	public RadioButton mRadio0;


    @ViewInject(id = R.id.mAbSlidingPlayView)
    public TcSlidingPlayView mTcSlidingPlayView;

    /**
     * Read once, when the page is constructed, and used as the pager's width. The pager's height
     * is two thirds of this value.
     */
    private int slidingWith = TcApplication.getInstance().getScreenWidth();

	private MarsBitmap mMarsBitmap;

	/**
	 * Placeholder that each pager image shows while its picture loads.
	 */
	private Bitmap mLoadingBitmap;

	@Override
	public void initLayout()
	{
		setTcContentView(R.layout.activity_car_detail_page);
		TcTitleBar mTcTitleBar = getTitleBar();
		mTcTitleBar.setLogo(R.drawable.button_selector_back);
		mTcTitleBar.getLeftTextView().setVisibility(View.GONE);
		// Must run before the icon choice below, because it sets isCollected.
		initIntent();
		// 初始化右侧加入意向按钮
		mTcTitleBar.clearRightView();
		// -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the right area takes the width of its
		// content and the full height of the bar.
		mTcTitleBar.getRightLayout().setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
		collectImgView = (ImageView) mInflater.inflate(R.layout.tc_car_detail_add_intent, null);
		if (isCollected)
		{
			collectImgView.setImageResource(R.drawable.car_detail_collect);
		}
		else
		{
			collectImgView.setImageResource(R.drawable.car_detail_nocollect);
		}
		collectImgView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Collects by the CarId of the loaded detail, not the carId from the intent. Taps
				// before the detail loads do nothing.
				if (mCarDetail != null)
				{
					trackCar(isCollected, mCarDetail.CarSourceItem.CarId, false);
				}
			}
		});

		mTcTitleBar.addRightView(collectImgView);

		mTcTitleBar.setTitleText("详情页");

		mTcTitleBar.setTitleTextBold(true);

		mTcTitleBar.setTitleTextSize(TcApplication.px2dip((int) getResources().getDimension(
				R.dimen.text_size_level5)));

		mTcTitleBar.setTitleBarBackground(R.drawable.top_bg);

		// Integer division gives, for a 1080-pixel screen, a 1080 × 720 pager.
		mTcSlidingPlayView.setLayoutParams(new LinearLayout.LayoutParams(slidingWith,
				slidingWith * 2 / 3));

        // Switching tabs rebuilds the list from the detail already held, without a new request.
        mCarDetailRecommend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                if(mCarDetail != null)
                {
                    initRecommendCars(mCarDetail);
                }
            }
        });
		// Both bitmap helpers are created before loadData, because the handler's
		// initSlidingPlayView uses them once the reply arrives.
		mMarsBitmap = MarsBitmap.create(this);

		mLoadingBitmap = ImageTools.getImageBitmap(this, R.drawable.default_img_detail);

		loadData();
	}

	private void initIntent()
	{
		isBusinessCar = getIntent().getBooleanExtra("car_info_business", false);
		isCollected = getIntent().getBooleanExtra("car_info_collect", false);
		carId = getIntent().getStringExtra("car_info_id");
		evuId = "0";
		if (((TcApplication) TcApplication.getInstance()).hasUserInfo())
		{
			evuId = ((TcApplication) TcApplication.getInstance()).getUserInfo().EuId;
		}
	}

	/**
	 * A null detail shows a toast and closes the page. Otherwise it copies the fields of
	 * CarSourceItem into the views, according to the business flag and the contact type.
	 */
	private void updateCarUI(TcDetailCar mCarDetail)
	{
		if (mCarDetail == null)
		{
			showToastInThread("数据加载失败,请稍后再试");
			finish();
		}
		else
		{
			mCarDetailName.setText(mCarDetail.CarSourceItem.CarTitle);
			mCarDetailTime.setText(mCarDetail.CarSourceItem.PublishTile);
			mCarDetailMile.setText(mCarDetail.CarSourceItem.getMileage());

			if (isBusinessCar)
			{
				mCarDetailType.setImageResource(R.drawable.shangjiaicon);
			}
			else
			{
				mCarDetailType.setImageResource(R.drawable.gerenicon);
			}

			// The licence date from the server is formatted by DateUtils before the label is
			// added.
			mCarDetailCardTime.setText("上牌时间：" + DateUtils.getCurDate(mCarDetail.CarSourceItem.OnLicenceTime));
			mCarDetailAge.setText(mCarDetail.CarSourceItem.getAge());
			mCarDetailPrice.setText(mCarDetail.CarSourceItem.getPrice());

			if (isBusinessCar)
			{
				mCarDetailBusinessName.setText("商家名称：" + mCarDetail.CarSourceItem.CarDealerName);
				mCarDetailBusinessName.setVisibility(View.VISIBLE);
			}
			else
			{
				mCarDetailBusinessName.setVisibility(View.GONE);
			}

			// Html.fromHtml treats a newline as ordinary whitespace, so each line break becomes
			// <br> to keep the description's lines.
			mCarDetailBusinessDescript.setText(Html.fromHtml(mCarDetail.CarSourceItem.Description
					.replace("\n", "<br>")));

			// Only ContractType 1 shows the number as text and offers SMS (the button and its word).
			// Any other value hands Mobile to mMarsBitmap.display, and the spaces keep the view
			// sized meanwhile.
			if (mCarDetail.CarSourceItem.ContractType == 1)
			{
				mCarDetailContact.setText(mCarDetail.CarSourceItem.Mobile);
				((View) mCarDetailSMS.getParent()).setVisibility(View.VISIBLE);
			}
			else
			{
				mCarDetailContact.setText("         ");
				mMarsBitmap.display(mCarDetailContact, mCarDetail.CarSourceItem.Mobile);
				((View) mCarDetailSMS.getParent()).setVisibility(View.GONE);
			}

			mCarDetailContactName.setText(mCarDetail.CarSourceItem.LinkMan);
		}

	}

	/**
	 * Adds one page per picture URL. If CarPics is null or empty, it adds a single page with the
	 * default image instead.
	 */
	private void initSlidingPlayView(TcDetailCar mCarDetail)
	{
		mTcSlidingPlayView.setPageLineImage(R.drawable.pointred, R.drawable.point);
        mTcSlidingPlayView.setPageLineHorizontalGravity(Gravity.CENTER);
        View mPlayView;
        ImageView mPlayImage;

		int size = 0;
		if(mCarDetail.CarSourceItem.CarPics != null)
		{
			size = mCarDetail.CarSourceItem.CarPics.size();
		}

		if(size <= 0)
		{
			mPlayView = mInflater.inflate(
					R.layout.tc_car_detail_sliding_item_view, null);
			mPlayImage =
					(ImageView) mPlayView
							.findViewById(R.id.mPlayImage);
			mPlayImage.setImageResource(R.drawable.default_img_detail);
			mTcSlidingPlayView.addView(mPlayView);
		}
		else
		{
			for (int i = 0; i < size; i++)
			{
				mPlayView = mInflater.inflate(
						R.layout.tc_car_detail_sliding_item_view, null);
				mPlayImage =
						(ImageView) mPlayView
								.findViewById(R.id.mPlayImage);
				mMarsBitmap.display(mPlayImage, mCarDetail.CarSourceItem.CarPics.get(i),mLoadingBitmap);
				mTcSlidingPlayView.addView(mPlayView);
			}
		}

	}

	/**
	 * Sets two row listeners: a row tap opens that car's page, and the second listener collects
	 * the car. It then binds the price-based list when radio0 is checked and the series-based list
	 * otherwise.
	 */
	private void initRecommendCars(TcDetailCar mCarDetail)
	{
        mCarDetailRecommendCars.setOnclickLinstener(mBusinessItemClickListener, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TcCar tempTcBusinessCar = (TcCar) view.getTag();
                // Collect == 1 means the car is already collected, so trackCar only shows a toast.
                trackCar(tempTcBusinessCar.Collect == 1,tempTcBusinessCar.CarId, true);

            }
        });

        if (mCarDetailRecommend.getCheckedRadioButtonId() == mRadio0.getId())
		{
            mCarDetailRecommendCars.setAdapter(mCarDetail.AsPriceCars);
		}
		else
		{
            mCarDetailRecommendCars.setAdapter(mCarDetail.AsSerialCars);
		}
	}

	/**
	 * For car "123", a dealer car and no signed-in user, the query is
	 * "Carid=123&carSourceType=2&memberId=0". getRequestUrl then joins it with the CarSourceItem
	 * endpoint.
	 */
	private void loadData()
	{
		String httpUrl = new StringBuilder("Carid=").append(carId).append("&carSourceType=")
				.append(isBusinessCar ? "2" : "1").append("&memberId=").append(evuId).toString();
		httpUrl = TcServerApi.getRequestUrl("http://app.example/api/CarSourceItem", httpUrl);
		executeHttp(this, httpUrl);
	}

	@Override
	public void onTcStart(Object srcElement)
	{
		// Every reply that reaches mUIHandler removes this dialog.
		showProgressDialog(getString(R.string.progressing));
	}

	@Override
	public void onTcSuccess(final Object srcElement, final String t)
	{
		// Parsing runs on a new thread, and its results reach the views only through mUIHandler.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// If the detail throws, msg.obj stays null. The handler then treats it as a failed
				// detail load and closes the page. A collect reply that throws is a failed collect.
				Message msg = new Message();
				try
				{
					if (srcElement == "http://app.example/api/AddTrace")
					{
						JSONObject json = new JSONObject(t);
						boolean isSuccess = false;
						// A reply with no Success key counts as a failed collect.
						if (json.has("Success"))
						{
							isSuccess = json.getBoolean("Success");
						}
						msg.obj = isSuccess;
					}
                    else if(srcElement instanceof String)
                    {
                        // Any other String tag is a recommended car id passed by trackCar; a
                        // refused collect gives false.
                        msg.obj = new JSONObject(t).optBoolean("Success") ? srcElement : Boolean.FALSE;
                    }
					else
					{
						// The parsed detail is kept in mCarDetail for later clicks and also sent
						// to the handler.
						mCarDetail = (TcDetailCar) JSONVerify.comsume(new TcDetailCarParser(), t);
						msg.obj = mCarDetail;
					}

				}
				catch (Exception e)
				{
					if (srcElement instanceof String)
					{
						msg.obj = false;
					}
				}

				mUIHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Dispatches on the type of msg.obj: Boolean is this car's collect result (false also for a
	 * recommended car's), String is a recommended car id collected, and anything else is the
	 * detail or null.
	 */
	private final Handler mUIHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// This runs first for every kind of reply, so the dialog from onTcStart closes even
			// when a request fails.
			removeProgressDialog();
			if(msg.obj instanceof Boolean)
			{
				if ((Boolean) msg.obj)
				{
					showToastInThread("添加意向成功");
					if (collectImgView != null)
					{
						collectImgView.setImageResource(R.drawable.car_detail_collect);
						// Removing the listener stops further collect requests from the title
						// button.
						collectImgView.setOnClickListener(null);
					}
				}
				else
				{
					showToastInThread("添加意向失败");
				}
			}
            else if(msg.obj instanceof String)
            {
                // 刷新意向状态
                if(mCarDetailRecommendCars != null)
                {
                    // The list is told the id of the car that was collected, so it can update that
                    // row's state.
                    mCarDetailRecommendCars.updateBusinessCollectState(msg.obj.toString());
                }
                showToastInThread("添加意向成功");
            }
			else
			{
				// updateCarUI handles the null case itself. The pager and the list are built only
				// when a detail arrived.
				updateCarUI(((TcDetailCar) msg.obj));
				if (msg.obj != null)
				{
	                initSlidingPlayView(((TcDetailCar) msg.obj));
	                initRecommendCars(((TcDetailCar) msg.obj));
				}
			}
		};
	};

	@Override
	public void onTcFailure(Object srcElement, Throwable t, int errorNo, String strMsg)
	{
		// The page closes only when no detail has loaded yet. A failed collect after loading
		// leaves the page open.
		super.onTcFailure(srcElement, t, errorNo, strMsg);
		if (mCarDetail == null)
		{
			finish();
		}
	}

	/**
	 * Opens an SMS to the listing's Mobile with a prepared message that quotes the car title. The
	 * SMS button's parent is visible only when ContractType is 1.
	 */
	public void toSMS(View v)
	{
		Uri uri = Uri.parse("smsto:".concat(mCarDetail.CarSourceItem.Mobile));
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", "您好，我在收车通看到您的车辆信息 " + mCarDetail.CarSourceItem.CarTitle
				+ " ，想跟您咨询一下车辆具体事宜。");
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	/**
	 * Passes the listing's Mobile to the application's phone dialog, but only after a detail with
	 * a CarSourceItem has loaded.
	 */
	public void toPhone(View v)
	{
		if(mCarDetail != null && mCarDetail.CarSourceItem != null)
		{
			((TcApplication) TcApplication.getInstance()).showPhoneDialog(this,
					getLayoutInflater().inflate(R.layout.tc_dialog_phone_layout, null), mCarDetail.CarSourceItem.Mobile);
		}

	}

	/**
	 * 跳转到详情页面
	 */
    private final View.OnClickListener mBusinessItemClickListener = new View.OnClickListener()
    {

		@Override
		public void onClick(View v)
		{
			// Replaces this page with a new one for the tapped car, collected as its row says.
			finish();
			TcCar tempTcBusinessCar = (TcCar) v.getTag();
			Intent toIntent = new Intent(CarDetailPage.this, CarDetailPage.class);
			// CarSourceType 2 maps to a dealer car, the same mapping loadData uses when it sends
			// "2".
			toIntent.putExtra("car_info_business", tempTcBusinessCar.CarSourceType == 2 ? true
					: false);
			toIntent.putExtra("car_info_collect", tempTcBusinessCar.Collect == 1);
			toIntent.putExtra("car_info_id", tempTcBusinessCar.CarId);
			startActivity(toIntent);
		}
	};

	/**
	 * isCollected here is the parameter, not the field. When it is true, only a toast is shown.
	 * Otherwise the collect request for car "123" with no user is "Carid=123&EvuId=0&type=1".
	 */
	private void trackCar(boolean isCollected, String params, boolean isRecommand)
	{
		if (isCollected)
		{
			showToastInThread("请到我的意向车源中管理");
		}
		else
		{
			String httpUrl = "Carid=" + params + "&EvuId=" + evuId + "&type=1";
			httpUrl = TcServerApi.getRequestUrl("http://app.example/api/AddTrace", httpUrl);
            // The tag decides how onTcSuccess treats the reply: a recommended car's id, or the
            // AddTrace endpoint for this page's car.
            if(isRecommand)
            {
                executeHttp(params, httpUrl);
            }
            else
            {
                executeHttp("http://app.example/api/AddTrace", httpUrl);
            }

		}
	}
}
