/*
 * Holds an emission-standard record and formats its level for display.
 */
package com.cyderix.shou.entlty;

import android.os.Parcel;

import com.cyderix.common.entlty.TcUnit;

public class TcMovedQuery extends TcUnit {

	public String CMB_Name;
	public String CMB_Url;
	public String Pvc_Id;
	public String City_Id;
	public String ExhaustStardard;
	public String CreateUser;
	public String CreateTime;
	public String Id;
	public String StandardDetails;
	
	
	/**
	 * A numeric ExhaustStardard such as 4 becomes 国4排放标准(欧4). A value that makes Integer.parseInt
	 * throw, including null, is returned unchanged.
	 */
	public String getExhaustStardard(){
		String str ;
		try {
			int tempStr = Integer.parseInt(ExhaustStardard);
			str = "国"+tempStr+"排放标准"+"(欧"+tempStr+")";
		} catch (Exception e) {
			str = ExhaustStardard;
		}
		return str;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
