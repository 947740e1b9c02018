package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcCondition extends TcUnit {

	public String CityName;//筛选城市
	public String CarSerailName;//筛选车系名称
	public String Age;//筛选车龄
	public String Level;//筛选级别
	public String Price;//筛选价格
	public String DrivingMileage;//行驶里程
	public int NewCarCount;//新的咨询个数
	public String CreateTime;//时间
	public String CarFullName;//汽车名称
	public String EvNId;
	public String MBrandName;//品牌名称
	public String EuName;//联系人
	public String EuMobile;//电话号码
	public boolean IsDelayed;//是否过期
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
