/*
 * Maps one JSON object onto a new TcBrand by copying four optional keys into differently named
 * fields, so an absent key leaves its field unset.
 */
package com.cyderix.shou.common.parser;

import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcBrand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析器
 */
public class TcBrand2Parser extends AbstractParser<TcBrand> {

    @Override
    public TcBrand parse(String jsonContent) throws JSONException {
        JSONObject json = new JSONObject(jsonContent);
        TcBrand obj = new TcBrand();
        // Each key is tested with has() first, so a missing key is skipped rather than making
        // getString throw JSONException.
        if (json.has("bs_Id"))
            obj.Id = json.getString("bs_Id");
        if (json.has("bs_Name"))
            obj.Name = json.getString("bs_Name");
        if (json.has("GroupName"))
            obj.GroupName =  json.getString("GroupName");
        if (json.has("bs_logoPath"))
            obj.ImageUrl = json.getString("bs_logoPath");
        return obj;

    }

}
