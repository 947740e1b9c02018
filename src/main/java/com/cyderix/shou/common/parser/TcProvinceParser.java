/*
 * Builds a TcProvince from a JSON object, copying its optional Id and Name keys as strings.
 */
package com.cyderix.shou.common.parser;

import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcProvince;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析器
 */
public class TcProvinceParser extends AbstractParser<TcProvince> {

    @Override
    public TcProvince parse(String jsonContent) throws JSONException {
        JSONObject json = new JSONObject(jsonContent);
        TcProvince obj = new TcProvince();
        // Reading only keys that exist means a partial object such as {"Name":"x"} yields a
        // TcProvince whose Id stays unset.
        if (json.has("Id"))
            obj.Id = json.getString("Id");
        if (json.has("Name"))
            obj.Name = json.getString("Name");
        return obj;

    }

}
