/*
 * Formats strings for display: relative "time ago" labels, year-month labels, mileage and decimal
 * rounding through DecimalFormat, and number ranges. It also estimates a cost from a sale price
 * and builds a cache directory path for pictures. The number formatters return "" on bad input
 * instead of throwing, while getStandardDate lets a non-numeric timestamp throw
 * NumberFormatException.
 */
package com.cyderix.shou.common.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.text.DecimalFormat;

public class StringUtils {
    public static String getStandardDate(String timeStr) {
        String result = null;
        if (TextUtils.isEmpty(timeStr)) {
            return "未知";
        } else {
            if (timeStr.equals("刚刚")) {
                return timeStr;
            }
            // Inputs of ten digits or fewer are taken as epoch seconds and scaled to milliseconds.
            if (timeStr.length() <= 10) {
                // 不精确到毫秒，补上缺少的毫秒位数
                timeStr += "000";
            }
            StringBuffer sb = new StringBuffer();
            long t = Long.parseLong(timeStr);
            long time = System.currentTimeMillis() - t;
            // time / 1000 is long division, so mill is already whole seconds, and the larger units
            // are floored. The first unit above zero picks the label; for example, 90000 ms gives
            // minute 1 and "1分钟前".
            long mill = (long) Math.ceil(time / 1000);// 秒前
            long minute = (long) Math.floor(time / 60 / 1000.0f);// 分钟前
            long hour = (long) Math.floor(time / 60 / 60 / 1000.0f);// 小时
            long day = (long) Math.floor(time / 24 / 60 / 60 / 1000.0f);// 天前
            if (day > 0) {
                sb.append(day + "天");
            } else if (hour > 0) {
                if (hour >= 24) {
                    sb.append("1天");
                } else {
                    sb.append(hour + "小时");
                }
            } else if (minute > 0) {
                if (minute == 60) {
                    sb.append("1小时");
                } else {
                    sb.append(minute + "分钟");
                }
            } else if (mill - 1 > 0) {
                if (mill == 60) {
                    sb.append("1分钟");
                } else {
                    sb.append(mill + "秒");
                }
            } else {
                sb.append("刚刚");
            }
            if (!sb.toString().equals("刚刚")) {
                sb.append("前");
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Keeps the first seven characters and turns a hyphen into 年, so "2015-06-01" becomes
     * "2015年06". A null or empty input comes back unchanged.
     */
    public static String getOnTheYearDateValuation(String date) {
        if (!TextUtils.isEmpty(date)) {
            if (date.length() > 7) {
                date = date.substring(0, 7);
            }
            if (date.length() == 7 && date.contains("-")) {
                date = date.replace("-", "年");
            }
        }
        return date;
    }

    /**
     * 默认保留一位小数
     */
    public static String getMileage(String mileage) {
        String mi = "";
        try {
            if (!TextUtils.isEmpty(mileage)) {
                // Only whole-number strings parse, and the count is divided by 10000. For example,
                // "123456" becomes 12.3456 and then "12.3", while a decimal or non-numeric input
                // leaves "".
                int mileNum = Integer.valueOf(mileage);
                float mileWan = mileNum / 10000f;
                mi = getDoubleStringOne(String.valueOf(mileWan));
            }
        } catch (Exception e) {

        }
        return mi;
    }

    public static String getDoubleStringOne(String str) {
        String result = "";
        if (TextUtils.isEmpty(str)) {
            return result;
        } else {
            try {
                Double number = Double.valueOf(str);
                // DecimalFormat rounds half-even by default and always prints one decimal, so 5
                // becomes "5.0".
                DecimalFormat df = new DecimalFormat("0.0");
                result = df.format(number);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /** 税费计算 */
    public static double getTaxPrice(double salePrice) {
        boolean hasUnit = false;
        // Prices below 10000 are taken as 万 units and scaled up. hasUnit scales the total back
        // down at the end, so the result is in the caller's unit.
        if (salePrice < 10000) {
            hasUnit = true;
            salePrice = salePrice * 10000;
        }
        double cost = 0;
        cost += 1450;
        // 车船使用税
        cost += (0.009f * salePrice + 342) * 1.15f;
        // 车船使用税滞纳金
        cost += 1250.05f;
        // 上牌服务费
        cost += 145;
        // 公证费
        cost += 0.0042f * salePrice;
        // VIP用户代办费
        cost += 0.0012f * salePrice;
        // 机动车第三者责任强制保险费
        if (salePrice < 400000) {
            // The tier is chosen on the scaled price; for example, 50 万 becomes 500000 and adds
            // 585.
            cost += 400;
        } else if (salePrice < 800000) {
            cost += 585;
        } else {
            cost += 850;
        }
        // 第三者责任商业保险费
        cost += 0.1 * salePrice / 1.17;
        // 商业保险购买月份
        Time time = new Time("GMT+8");
        time.setToNow();
        // Time.month counts from 0, so the term below adds 520 in January and 80 in December.
        int month = time.month;
        if (month == 12) {
            month = 0;
        }
        cost += (13 - month) * 40;
        if (hasUnit) {
            cost = cost / 10000;
        }
        return cost;

    }

    public static String getDouble(String value) {
        try {
            String dev_local = "-";
            StringBuilder builder = new StringBuilder();
            // Splits on the em dash first, otherwise on the hyphen. Parts with more than two
            // decimals are rounded by getDoubleString and rejoined with a hyphen.
            if (value.contains("—") || value.contains("-")) {
                String[] values;
                if (value.contains("—")) {
                    values = value.split("—");
                } else {
                    values = value.split("-");
                }
                for (int i = 0; i < values.length; i++) {
                    String string = values[i];

                    if (string.contains(".") && string.substring(string.indexOf(".")).length() > 3) {
                        string = getDoubleString(string);
                    }
                    builder.append(string);
                    builder.append(dev_local);
                }
                builder.deleteCharAt(builder.length() - 1);
                String[] values_o = builder.toString().split(dev_local);

                // Equal ends collapse to one number, so "3.14159-3.14159" becomes "3.14". A string
                // such as "5-" gives fewer than two parts and fails at values_o[1]; like a null
                // value, it ends in the catch as "".
                if (values_o[0].equals(values_o[1])) {
                    if (values_o[0].contains(".")
                            && values_o[0].substring(values_o[0].indexOf(".")).length() > 3) {
                        values_o[0] = getDoubleString(values_o[0]);
                    }
                    value = values_o[0];
                } else {
                    value = builder.toString();
                }

            } else {
                if (value.contains(".") && value.substring(value.indexOf(".")).length() > 3) {
                    value = getDoubleString(value);
                }
            }
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    public static String getDoubleString(String str) {
        String dtf = "";
        if (TextUtils.isEmpty(str)) {
            return dtf;
        } else {
            try {
                Double number = Double.valueOf(str);
                DecimalFormat df = new DecimalFormat("0.00");
                dtf = df.format(number);
                // Whole numbers lose the ".00", so "5.001" becomes "5" while "5.10" stays "5.10".
                if (dtf.substring(dtf.indexOf(".")).equals(".00")) {
                    dtf = dtf.substring(0, dtf.indexOf("."));
                }
            } catch (Exception e) {
                dtf = "";
            }
        }
        return dtf;
    }

    /**
     * 放置图片的路径
     */
    public static String initCameraPath(Context mContext, String fileDir) {
        File file = null;
        String tempPicPath = "";
        // The external cache is preferred when storage is mounted. getExternalCacheDir can still
        // return null, so the internal cache is the fallback.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = mContext.getExternalCacheDir();
            if (file == null) {
                file = mContext.getCacheDir();
            }
        } else {
            file = mContext.getCacheDir();
        }

        if (null != file) {
            if (!file.exists()) {
                if (file.mkdirs()) {
                    tempPicPath = file.getAbsolutePath();
                }
            } else {
                tempPicPath = file.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(tempPicPath)) {
            return "";
        } else {
            // fileDir is appended without a separator, so it should start with one; for example,
            // "/pic" gives <cache>/pic. The path is returned whether or not mkdirs succeeds.
            File tempFile = new File(tempPicPath + fileDir);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            return tempFile.getAbsolutePath();
        }

    }

}
