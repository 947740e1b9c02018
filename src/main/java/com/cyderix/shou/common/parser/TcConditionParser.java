/*
 * Maps a JSON string onto a TcCondition through a new Gson instance; JSON keys with no same-named
 * field are ignored.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcCondition;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcConditionParser extends AbstractParser<TcCondition> {

    @Override
    public TcCondition parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcCondition.class);

    }

}
