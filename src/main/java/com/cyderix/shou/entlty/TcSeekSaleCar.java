/*
 * Carries one posting summary with two numeric ids, title, subtitle, image, contact, time, follow
 * and expiry flags and area, and passes it through Parcels.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyderix.common.entlty.TcUnit;

public class TcSeekSaleCar extends TcUnit{
	
	public int BID;
	public int SID;
	public String Title;//标题
	public String SubTitle;//子标题
	public String Image;//图片地址
	public String Linkman;//联系人
	public String Mobile;//手机号码
	public String PublishTime;//发布时间
	public int Collect;//0代表没有关注，1代表已关注
	public int Expired;//是否过期
	public String PostArea;//市场区域
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// SID is written before BID, the reverse of their declaration order. The Parcel
		// constructor reads them the same way, and the two methods must keep matching.
		dest.writeInt(this.SID);
		dest.writeInt(this.BID);
		dest.writeString(this.Title);
		dest.writeString(this.SubTitle);
		dest.writeString(this.Image);
		dest.writeString(this.Linkman);
		dest.writeString(this.Mobile);
		dest.writeString(this.PublishTime);
		dest.writeInt(this.Collect);
		dest.writeInt(this.Expired);
		dest.writeString(this.PostArea);
	}
	
	public TcSeekSaleCar(){}
	
	public static final Parcelable.Creator<TcSeekSaleCar> CREATOR =new Parcelable.Creator<TcSeekSaleCar>(){
		@Override
		public TcSeekSaleCar[] newArray(int size) {
			return new TcSeekSaleCar[size];
		}
		@Override
		public TcSeekSaleCar createFromParcel(Parcel source) {
			return new TcSeekSaleCar(source);
		}
	};
	
	/**
	 * Reads two ints, six strings, two ints and a string, mirroring writeToParcel. Moving any one
	 * read shifts every value after it.
	 */
	public TcSeekSaleCar(Parcel source){
		this.SID = source.readInt();
		this.BID = source.readInt();
		this.Title = source.readString();
		this.SubTitle = source.readString();
		this.Image = source.readString();
		this.Linkman = source.readString();
		this.Mobile = source.readString();
		this.PublishTime = source.readString();
		this.Collect = source.readInt();
		this.Expired = source.readInt();
		this.PostArea = source.readString();
	}
	
}
