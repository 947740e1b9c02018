/*
 * Holds shared constants: the JSON field names JSONVerify reads from a response envelope, string
 * keys, integer codes, label arrays with list views, and a default city. Nothing here has
 * behavior. Every value is a compile-time constant except the arrays and lists, which are built
 * once when the class loads.
 */
package com.cyderix.shou.common.util;

import java.util.Arrays;
import java.util.List;

public class TcConstant {

    /**
     * JSONVerify.comsume reads this field with getBoolean and removes it before parsing. A
     * response without it is treated as a failure.
     */
    public static final String ISSUCCESS = "Success";
    /**
     * JSONVerify.comsume2 reads this field with getInt. Any value other than 1, including a
     * missing field, fails.
     */
    public static final String RESULT = "Result";
    public static final int INVAILD = -2457;
    /**
     * Both JSONVerify methods read this as the message of the exception thrown on failure, and
     * remove it before parsing.
     */
    public static final String MESSAGE = "Message";
    public static final String RETRY_DATA = "retry";
    /** 登录信息 */
    public static final String TB_LOGIN_INFO = "tb_login_info";
    /** 用户配置 */
    public static final String USER_CONFIG = "user_config";

    /** 选车更新时间（记录当前的时间） */
    public static final String CHANGE_MODELS = "change_models";
    /** 选车的名称 */
    public static final String SELECT_MODELS_NAME = "select_models_name";
    /** 选车的车型id */
    public static final String SELECT_MODELS_MODELSID = "select_models_modelsid";
    public static final String SELECT_MODELS_MODELSNAME = "select_models_modelsname";
    public static final String SELECT_MODELS_BRANDID = "select_models_brandid";
    public static final String SELECT_MODELS_BRANDNAME = "select_models_brandname";
    /** 选车的车系id */
    public static final String SELECT_MODELS_SERIESID = "select_models_seriesid";
    public static final String SELECT_MODELS_SERIESNAME = "select_models_seriesname";
    /** 选车的结果 */
    public static final int SELECT_MODELS = 0x0000007D;
    /** 保存选车结果 */
    public static final String SAVE_SELECT_RESULT = "save_select_result";

    /** 记录选择城市的时间 */
    public static final String CONSPIRE_CAR_TIME = "conspire_car_time";

    /** 上次选和城市名称 */
    public static final String HAS_SELECT_CITY_NAME = "has_select_city_name";

    /** 默认城市的id */
    public static final String DEFAULT_CITY_ID = "201";
    /** 默认城市的名称 */
    public static final String DEFAULT_CITY_NAME = "北京";

    /**
     * <ul>
     * 品牌车系车型的选择
     * </ul>
     * 
     * **/
    public static final String PAGE_TITLE = "page_title";

    public static final String SELECTED_SUB_PAGE_STATE = "selected_sub_page_state";

    /**
     * <ul>
     * 选择城市,正确选择城市的状态码
     * </ul>
     * 
     * **/
    public static final int SELECT_CITYS = 0x00000378;
    public static final String END_SELECT_TYPE = "end_select_type";
    public static final String SELECT_CITY_ID = "select_city_id";
    public static final String SELECT_CITY_NAME = "select_city_name";
    public static final String SELECT_PROVINCE_ID = "select_province_id";

    /** 选择车系的选择编号 */
    public static final int SELECT_SERIES = 0x0000029A;

    /** 验证码获取时间 */
    public static final String VALIDE_CODE_TIME = "valide_code_time";

    /** 完成选车跳转位置 */
    public static final int END_SELECT_BRAND = 0x0000014D;
    /**
     * These follow END_SELECT_BRAND as three consecutive values. The hex-written codes in this
     * class all differ from one another, so a new code must avoid every one of them.
     */
    public static final int END_SELECT_SERIES = 0x0000014E;
    public static final int END_SELECT_MODEL = 0x0000014F;

    public static final String CAR_INFO_COLLECT = "car_info_collect";

    /** 判断是否为保存的筛选结果 */
    public static final String USER_FILTER_DATA = "user_filter_data";

    /** 求购的品牌车系车型 */
    public static final String FILTER_SEEK_BRAND = "filter_seek_brand";
    public static final String FILTER_SEEK_SERIES = "filter_seek_series";
    public static final String FILTER_SEEK_MODEL = "filter_seek_model";

    /** 出售的品牌车系车型 */
    public static final String FILTER_SALE_SERIES = "filter_sale_series";
    public static final String FILTER_SALE_BRAND = "filter_sale_brand";
    public static final String FILTER_SALE_MODEL = "filter_sale_model";

    /** 出售的里程、车龄、价格 */
    public static final String FILTER_SALE_MILE = "filter_sale_mile";
    public static final String FILTER_SALE_AGE = "filter_sale_age";
    public static final String FILTER_SALE_PRICE = "filter_sale_price";

    /** 登陆的用户名 */
    public static final String INPUT_USERNAME = "input_username";
    public static final String INPUT_PWD = "input_pwd";

    /** 登陆更新选车的最后时间 */
    public static final String LOGIN_UPDATE_TIME = "login_update_time";

    /** 每页最大的请求List大小 */
    public static final int MAX_LIST_COUNT = 30;

    public static final String HAS_LOOK_UP_TIP="has_look_up_tip";//是否显示过“提醒”
    public static final String HAS_LOOK_UP_TIP_COUNT="has_look_up_tip_count";//“提醒”可见次数
/** 跳转回去的path */
    public static final String REDIRECT_PATH="redirect_path";
    /**
     * Index 0 of every label array here is 不限, so position 0 means "no limit" in each of them.
     */
    public static final String[] miles = new String[] {
            "不限",
            "一万公里以下",
            "三万公里以下",
            "五万公里以下",
            "十万公里以下"
    };
    /**
     * Arrays.asList gives a fixed-size view backed by miles. Writes to the array show in the list,
     * and add or remove throws UnsupportedOperationException.
     */
    public static final List<String> milesList = Arrays.asList(miles);

    /** 车龄 */
    public static final String[] carAge = new String[] {
            "不限",
            "1年以内",
            "2年以内",
            "3年以内",
            "3-5年",
            "5-8年",
            "8年以上"
    };
    /**
     * The same fixed-size backed view as milesList, over carAge.
     */
    public static final List<String> carAgeList = Arrays.asList(carAge);
    /** 结果最小值 */
    public static final String VMIN = "vmin";
    /** 结果最大值 */
    public static final String VMAX = "vmax";

    /** 车型级别 */
    public static final String[] levels = new String[] {
            "不限",
            "微型车",
            "小型车",
            "紧凑型车",
            "中型车",
            "MPV",
            "SUV",
            "跑车",
            "皮卡",
            "面包车"
    };
    /**
     * Ten labels, index 0 included, and the view shares storage with levels.
     */
    public static final List<String> levelsList = Arrays.asList(levels);

    /** 车型价格 */
    public static final String[] prices = new String[] {
            "不限",
            "3万以下",
            "3-5万",
            "5-8万",
            "8-12万",
            "12-18万",
            "18-24万",
            "24-35万",
            "35-60万",
            "60-100万",
            "100万以上"
    };
    /**
     * Eleven labels. As with the other lists, the view shares storage with prices and cannot grow
     * or shrink.
     */
    public static final List<String> priceList = Arrays.asList(prices);

    /** 估值所关联的车系id */
    public static final String CVALUE = "cvalue";

    /** 估值历史 */
    public static final String VALUATION_HISTORY = "valuation_history";

    /** 估值车型 */
    public static final String VALUATION_MODELS = "valuation_models";
    /** 估值车型价格 */
    public static final String VALUATION_MODELS_PRICE = "valuation_models_price";

    /** 上次估值结果最小最大值 */
    public static final String TMAX = "tmax";
    public static final String TMIN = "tmin";

    /** 选择品牌的选择编号 */
    public static final int SELECT_BRAND = 0x00000309;
    public static final String PUBLIC_PHONE = "public_phone";
    public static final String PUBLIC_LINMAN = "public_linman";
    /** 定位结果 */
    public static final String LOCATE_RESULT = "Locate_result";
    /** 传值 车辆信息id */
    public static final String SELECT_CAR_INFO_ID = "car_info_id";
    /** 传值 车辆业务类型 */
    public static final String SELECT_CAR_INFO_BUSINESS = "car_info_business";
    /** 订阅id */
    public static final String SELECT_BOOK_ID = "book_id";
    /** 保存的自定义订阅的最后更新时间 */
    public static final String HAS_USER_MESSAGE_CUSTOM = "has_user_message_custom";
    /** 保存的自定义订阅的内容 */
    public static final String USER_MESSAGE_CUSTOM = "user_message_custom";
    public static final String USER_MESSAGE_LOOKUP = "user_message_lookup";

}
