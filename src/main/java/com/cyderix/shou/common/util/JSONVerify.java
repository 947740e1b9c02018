/*
 * Checks a JSON response envelope for success before handing the rest to a Parser, and turns every
 * failure into an AMarsException. comsume needs a true boolean success field. comsume2 needs an
 * integer result of 1 and may pull out a data field. Both strip the envelope fields they read
 * before parsing, and both are static synchronized, so calls from any thread run one at a time on
 * the class lock.
 */
package com.cyderix.shou.common.util;

import android.text.TextUtils;
import android.util.Log;

import com.cyderix.common.entlty.TcType;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.parser.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONVerify {

    private static final String TAG = "JSONVerify";
    /**
     * D comes from com.cyderix.common.utils.TcConstant, while the unqualified TcConstant below is
     * the same-package class.
     */
    private static final boolean D = com.cyderix.common.utils.TcConstant.DEBUG;

    public static synchronized TcType comsume(Parser<? extends TcType> parser, String content)
            throws AMarsException {
        if (D)
            Log.d(TAG, content);
        boolean isSuccess = false;
        // Used only when Message is absent. A missing Success field alone still counts as failure,
        // because isSuccess stays false.
        String keyStatus = "未找到IsSuccess字段";
        try {
            JSONObject json = new JSONObject(content);
            if (json.has(TcConstant.ISSUCCESS)) {
                isSuccess = json.getBoolean(TcConstant.ISSUCCESS);
                json.remove(TcConstant.ISSUCCESS);
            }
            if (json.has(TcConstant.MESSAGE)) {
                keyStatus = json.getString(TcConstant.MESSAGE);
                json.remove(TcConstant.MESSAGE);
            }
            if (!isSuccess)
                throw new AMarsException(keyStatus);
            return parser.parse(json.toString());
        } catch (OutOfMemoryError e) {
            throw new AMarsException("Error parsing JSON response OOM");
        } catch (Exception ex) {
            throw new AMarsException(ex.getMessage());
        }
    }

    /**
     * 嵌套调用
     * 
     * @param parser
     * @param content
     * @return TcType
     * @throws AMarsException
     */
    public static synchronized TcType comsume2(Parser<? extends TcType> parser, String content)
            throws AMarsException {
        if (D)
            Log.d(TAG, content);
        int keyResult = 0;
        String keyMsg = "";
        String keyData = "";
        try {
            JSONObject json = new JSONObject(content);
            if (json.has(TcConstant.RESULT)) {
                keyResult = json.getInt(TcConstant.RESULT);
                json.remove(TcConstant.RESULT);
            }
            if (json.has(TcConstant.MESSAGE)) {
                keyMsg =
                        json.getString(TcConstant.MESSAGE);
                json.remove(TcConstant.MESSAGE);
            }
            if (json.has("Data")) {
                Object obj = json.get("Data");
                // A Data object or string is taken out as text and parsed on its own. A JSONArray
                // stays inside json, so the parser then sees the whole remaining envelope.
                if (!(obj instanceof JSONArray)) {
                    keyData = json.getString("Data");
                    json.remove("Data");
                }

            }

            if (keyResult != 1)
                throw new AMarsException(keyMsg);
            // For example, {"Result":1,"Data":{"a":1}} calls parse on {"a":1}. An empty Data
            // string falls back to the remaining object.
            return TextUtils.isEmpty(keyData) ? parser.parse(json.toString()) : parser.parse(keyData);
        } catch (OutOfMemoryError e) {
            throw new AMarsException("Error parsing JSON response OOM");
        } catch (Exception ex) {
            throw new AMarsException(ex.getMessage());
        }
    }

}
