/*
 * Holds the full details of one sale listing and produces labelled display strings for its price,
 * age and mileage.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.text.TextUtils;

import com.cyderix.common.entlty.TcUnit;

import java.util.List;

public class TcSaleDetailCar extends TcUnit{
	
	public String Title;//标题
	public String Price;//价格
	public int SID;
	public String Description;//描述
	public String Mileage;//行驶里程
	public List<String> Images;//图片
	public String OnLicenceTime;//上牌时间
	public String CarAge;//车龄
	public String Linkman;//联系人
	public String Mobile;//手机号码
	public String PublishTime;//发布日期
	
	
	/**
	 * Adds 万 unless it is already present: 8 becomes 8万, and 8万 stays as it is. An empty or null
	 * price prints only the label.
	 */
	public String getPrice() {
		if (TextUtils.isEmpty(Price)) {
			return "价       格："+"";
		}else if (Price.contains("万")) {
			return "价       格："+Price;
		}else {
			return "价       格："+Price+"万";
		}
		
	}
	
	/**
	 * Works on CarAge, since this class has no Age field, so a CarAge of 2 becomes 2年.
	 */
	public String getAge() {
		if (TextUtils.isEmpty(CarAge)) {
			return "车       龄："+"";
		}else if (CarAge.contains("年")) {
			return "车       龄："+CarAge;
		}else {
			return "车       龄："+CarAge+"年";
		}
		
	}
	
	/**
	 * Appends 万公里 unless the text already contains 公里, so 3 becomes 3万公里.
	 */
	public String getMileage() {
		if (TextUtils.isEmpty(Mileage)) {
			return "行驶里程："+"";
		}else if (Mileage.contains("公里")) {
			return "行驶里程："+Mileage;
		}else {
			return "行驶里程："+Mileage+"万公里";
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
