/*
 * Decodes a JSON string into a TcModels object using a freshly built Gson that matches keys to
 * field names.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcModels;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcModelsParser extends AbstractParser<TcModels> {

    @Override
    public TcModels parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcModels.class);

    }

}
