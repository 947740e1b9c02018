/*
 * Holds one car listing and moves it through Android Parcels. writeToParcel and the Parcel
 * constructor walk the same fields in the same order, mixing strings, ints and a string list of
 * picture addresses. getAge, getMileage and getPrice turn the raw fields into labelled display
 * text, adding a unit only when the stored value does not already contain it.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyderix.common.entlty.TcUnit;

import java.util.List;

public class TcCar extends TcUnit{
	public String CarId;//车Id
	public String LinkMan;//联系人
	public String PublishTile;//发布标题
	public String CarTitle;//车源标题
	public String SubTitle;//车源子标题
	public String Thumbnail;//车源缩略图
	public int Collect;//是否收藏
	public String PublishTime;//发布时间
	public int  CarSourceType;//车源类型
	public String Mobile;//手机号
	public String Description;//描述
	public int ContractType;//合约类型
	public String Age;//车龄
	public String OnLicenceTime;//上牌时间
	public String CarDealerName;//车行名称
	public String Mileage;//行驶里程
	public String Price;//价格
	public List<String> CarPics;//车辆的图片
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.CarId);
		dest.writeString(this.LinkMan);
		dest.writeString(this.PublishTile);
		dest.writeString(this.CarTitle);
		dest.writeString(this.SubTitle);
		dest.writeString(this.Thumbnail);
		dest.writeInt(this.Collect);
		dest.writeString(this.PublishTime);
		dest.writeInt(this.CarSourceType);
		dest.writeString(this.Mobile);
		dest.writeString(this.Description);
		dest.writeInt(this.ContractType);
		dest.writeString(this.Age);
		dest.writeString(this.OnLicenceTime);
		dest.writeString(this.CarDealerName);
		dest.writeString(this.Mileage);
		dest.writeString(this.Price);
		// The picture list is read back with createStringArrayList, so the rebuilt object holds an
		// ArrayList whatever list type was written.
		dest.writeStringList(this.CarPics);
	}
	
	public TcCar(){}
	
	public static final Parcelable.Creator<TcCar> CREATOR =new Parcelable.Creator<TcCar>(){
		@Override
		public TcCar[] newArray(int size) {
			return new TcCar[size];
		}
		@Override
		public TcCar createFromParcel(Parcel source) {
			return new TcCar(source);
		}
	};
	
	/**
	 * Must read in writeToParcel's order, including the readInt calls at Collect, CarSourceType
	 * and ContractType. A single mismatch shifts every later field.
	 */
	public TcCar(Parcel source) {
		this.CarId = source.readString();
		this.LinkMan = source.readString();
		this.PublishTile = source.readString();
		this.CarTitle = source.readString();
		this.SubTitle = source.readString();
		this.Thumbnail = source.readString();
		this.Collect = source.readInt();
		this.PublishTime = source.readString();
		this.CarSourceType = source.readInt();
		this.Mobile = source.readString();
		this.Description = source.readString();
		this.ContractType = source.readInt();
		this.Age = source.readString();
		this.OnLicenceTime = source.readString();
		this.CarDealerName = source.readString();
		this.Mileage = source.readString();
		this.Price = source.readString();
		this.CarPics = source.createStringArrayList();
	}
	
	/**
	 * An empty or null Age gives just the label. A value such as 3 becomes the label plus 3年,
	 * while 3年 is kept as it is.
	 */
	public String getAge() {
		if (TextUtils.isEmpty(Age)) {
			return "车       龄："+"";
		}else if (Age.contains("年")) {
			return "车       龄："+Age;
		}else {
			return "车       龄："+Age+"年";
		}
		
	}
	
	/**
	 * Mileage without 公里 is taken as tens of thousands of kilometres, so 5 becomes 5万公里. Values
	 * such as 5万公里 or 500公里 pass through unchanged.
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
	
	/**
	 * Same rule for price in units of 万: 12.5 becomes 12.5万, and a value already containing 万 is
	 * left alone.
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
}
