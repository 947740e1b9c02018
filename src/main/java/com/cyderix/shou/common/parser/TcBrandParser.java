/*
 * Turns a JSON string into a TcBrand with Gson, matching keys to fields by name; a fresh Gson
 * instance is built on each call.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcBrand;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcBrandParser extends AbstractParser<TcBrand> {

    @Override
    public TcBrand parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcBrand.class);

    }

}
