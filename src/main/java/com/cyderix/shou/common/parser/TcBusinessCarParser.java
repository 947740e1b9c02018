/*
 * Deserializes a JSON string into a TcCar through a new Gson instance, which fills fields whose
 * names match the JSON keys.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcCar;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcBusinessCarParser extends AbstractParser<TcCar> {

    @Override
    public TcCar parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcCar.class);

    }

}
