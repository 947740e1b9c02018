/*
 * Deserializes a JSON string straight into a TcCity2 with a Gson instance created per call,
 * binding keys to same-named fields.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcCity2;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcCity2Parser extends AbstractParser<TcCity2> {

    @Override
    public TcCity2 parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcCity2.class);

    }

}
