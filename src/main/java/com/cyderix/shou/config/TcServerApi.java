/*
 * Holds the base address and fixed endpoint addresses the app calls, and builds signed request
 * URLs for them. Most endpoint constants are SERVER plus an action name. The car-type, new-car
 * valuation and emission-standard entries are full addresses of their own, so changing SERVER does
 * not move them. A caller passes one of these constants and its query string to getRequestUrl.
 * That method adds a seconds timestamp, signs the query with secretKey through MD5 and returns the
 * URL to request.
 */
package com.cyderix.shou.config;

import android.util.Log;

import com.cyderix.common.utils.TcConstant;
import com.cyderix.shou.common.util.MD5;

public class TcServerApi {
	/**
	 * Each SERVER-based endpoint below joins two compile-time constants, so it is itself a
	 * constant that Java inlines into callers. Changing SERVER therefore means rebuilding those
	 * callers as well.
	 */
	public final static String SERVER = "http://market.example/api/";
	public final static String FORMAL_SERVER = "http://market.example/api/";
	public final static String TEST_SERVER = "http://192.168.200.22:8012/api/";
	
	public final static String secretKey = "YOUR_SECRET_KEY";
	
	public final static String businessUrl = SERVER+"CarSource";//车源
	public final static String seriesUrl = SERVER+"BrandInfo";//品牌车系
	public final static String cityUrl = SERVER+"CityInfo";//城市
	public final static String carInfoUrl = SERVER+"CarSourceItem";//车源详细
	public final static String traceCarUrl = SERVER+"TraceCar";//车源足迹
	
	public final static String bookCarAddUrl = SERVER+"BookCarAdd";//定车足迹-添加
	public final static String bookCarDeleteUrl = SERVER+"BookCarDelete";//定车足迹-删除
	public final static String bookCarResetUrl = SERVER+"BookCarReset";//定车足迹-清空
	public final static String bookCarOtherListUrl = SERVER+"BookCarOtherList";//定车足迹-他人列表
	public final static String bookCarSelfListUrl = SERVER+"BookCarSelfList";//定车足迹-个人列表
	public final static String bookCarSourceListUrl = SERVER+"BookCarSourceList";//定车足迹-定车车源列表
	public final static String bookCarCountInfoUrl = SERVER+"BookCarCountInfo";//定车足迹-定车统计
	public final static String traceCarDelTraceUrl = SERVER+"TraceCarDelTrace";//定车足迹-车源止步删除
	
	public final static String resetPasswordUrl = SERVER+"ResetPassword";//重置登录密码
	
	public final static String signin = SERVER+"signin";//认证服务
	
	//车型接口
	public static final String carType = "http://catalog.example/carbasicino/pinggu/cartype.ashx";
	//新车评估
	public static final String NewEvaluatePrice =  "http://appservice.example/app/NewEvaluatePrice.ashx";
	//获取静态文件（排放标准）
	public static final String AccessStandard = "http://appservice.example/App/AccessStandard.ashx";
	
	public final static String GetSaleCollect = SERVER+ "GetSaleCollect";//我的关注
	public final static String GetSaleList = SERVER+ "GetSaleList";//我的车源 发布信息
	
	public final static String AddBuyAndSellFavorite = SERVER+ "AddBuyAndSellFavorite";//收藏二手车
	public final static String GetSaveItem = SERVER + "GetSaveItem";//二手车源详情
	public final static String AddSaleItem= SERVER+ "AddSaleItem";//添加发布信息
	public final static String AddBuyItem= SERVER+ "AddBuyItem";//添加求购信息
	public final static String AddTrace= SERVER+ "AddTrace";//二手车添加足迹
	public final static String DeleteBuyAndSaleItem = SERVER + "DeleteBuyAndSaleItem";//删除我的买卖
	public final static String GetBuyAndSaleInfo = SERVER + "GetBuyAndSaleInfo";//添加买卖时获取用户已有的联系人和电话
	public final static String ValidateBuyAndSellCount = SERVER + "ValidateBuyAndSellCount";//校验求购和发布数量
	public final static String GetSelfBuyList = SERVER + "GetSelfBuyList";//我的求购
	public final static String CarSourceTrace = SERVER + "CarSourceTrace";//false:浏览痕迹 true：收藏
	public final static String UpdateBuyAndSellItem = SERVER + "UpdateBuyAndSellItem";//车源 求购 发布通用 编辑

	public final static String GetSaveList = SERVER + "GetSaveList";//车源列表
	public final static String GetBuyList = SERVER + "GetBuyList";//求购列表
	public final static String UpdateBuyInfoStatus = SERVER + "UpdateBuyInfoStatus";//插旗
	
	/**
	 * 在参数后追加秒级时间戳，并附加MD5签名
	 */
	public static String getRequestUrl(String url,String params){
		// The timestamp is in seconds, not milliseconds: a clock of 12345678 ms turns params a=1
		// into a=1&t=12345. An empty params gives a query that starts with &t=.
		params +="&t="+System.currentTimeMillis()/1000;//秒时间戳
		// The signed text is the query with a leading ? and secretKey appended, here ?a=1&t=12345
		// followed by the key. Any change to this layout, such as dropping the ? or reordering,
		// changes the signature.
		String sign = "?"+params+secretKey;
		sign = MD5.hexdigestForUpper(sign);
		// The key is never put into the URL. Only the query, the timestamp and the digest appear,
		// giving url?a=1&t=12345&sign=<digest>.
		String fullUrl = url+"?"+params+"&sign="+sign;
		
		// Logs the complete signed URL at error level, but only when TcConstant.DEBUG is true.
		if(TcConstant.DEBUG){
			Log.e("TcServerAPI", fullUrl);
		}
		
		return fullUrl;
	}
}
