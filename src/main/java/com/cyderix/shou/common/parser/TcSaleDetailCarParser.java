/*
 * Deserializes a JSON string into a TcSaleDetailCar with Gson, creating a new Gson on every call
 * and matching keys to field names.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcSaleDetailCar;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcSaleDetailCarParser extends AbstractParser<TcSaleDetailCar> {

    @Override
    public TcSaleDetailCar parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcSaleDetailCar.class);

    }

}
