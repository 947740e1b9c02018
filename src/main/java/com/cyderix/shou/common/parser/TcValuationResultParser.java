package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcValuationResult;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcValuationResultParser extends AbstractParser<TcValuationResult> {

    @Override
    public TcValuationResult parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        // A fresh Gson on every call; the whole body maps to a single TcValuationResult by field
        // name.
        return mGson.fromJson(jsonContent, TcValuationResult.class);

    }

}
