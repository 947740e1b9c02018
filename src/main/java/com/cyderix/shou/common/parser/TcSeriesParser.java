/*
 * Checks a response's Success flag, then flattens its Result array of brands, each holding
 * SeriesItems, into one TcGroup of TcSeries that carry the brand's id and name.
 */
package com.cyderix.shou.common.parser;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.exception.AMarsException;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcSeries;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析器
 */
public class TcSeriesParser extends AbstractParser<TcSeries> {

    public TcGroup<TcSeries> parse2(String jsonContent) throws JSONException {
        try {
            JSONObject json = new JSONObject(jsonContent);
            // A missing Success key counts as failure, reported with the default message unless a
            // Message key replaces it.
            boolean isSuccess = false;
            String keyStatus = "未找到IsSuccess字段";
            if (json.has("Success")) {
                isSuccess = json.getBoolean("Success");
                json.remove("Success");
            }
            if (json.has("Message")) {
                keyStatus = json.getString("Message");
                json.remove("Message");
            }
            if (!isSuccess)
                throw new AMarsException(keyStatus);
        } catch (Exception ex) {
            throw new AMarsException(ex.getMessage());
        } catch(OutOfMemoryError e){
            throw new AMarsException("Error parsing JSON response OOM");
        }
        TcGroup<TcSeries> group = new TcGroup<>();
        // The text is parsed afresh, so the removals above have no effect here; missing keys below
        // throw JSONException directly.
        JSONObject json = new JSONObject(jsonContent);
        JSONArray jsonArray = json.getJSONArray("Result");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            String tempBrandId = jsonItem.getString("BrandId");
            String tempBrandName = jsonItem.getString("BrandName");
            JSONArray jsonItemArray = jsonItem.getJSONArray("SeriesItems");
            // Example: one brand with two SeriesItems yields two TcSeries sharing its BrandId and
            // BrandName, added in input order.
            for (int j = 0; j < jsonItemArray.length(); j++) {
                TcSeries mTcSeries = new TcSeries();
                mTcSeries.BrandId = tempBrandId;
                mTcSeries.BrandName = tempBrandName;
                JSONObject seriesItem = jsonItemArray.getJSONObject(j);
                mTcSeries.Key = seriesItem.getString("Key");
                mTcSeries.Value = seriesItem.getString("Value");
                group.add(mTcSeries);
            }
        }
        return group;
    }

    @Override
    public TcSeries parse(String jsonContent) throws JSONException {
        // Single-object parsing yields null; grouped results come only from parse2.
        return null;
    }

}
