/*
 * Produces a TcUser with Gson from a response that may or may not wrap the user inside a Result
 * key.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析器
 */
public class TcLoginInfoParser extends AbstractParser<TcUser> {

    @Override
    public TcUser parse(String jsonContent) throws JSONException {
        JSONObject json = new JSONObject(jsonContent);
        Gson mGson = new Gson();
        TcUser obj;
        // When Result is present its value is read as a string and decoded as the user; otherwise
        // the whole document is decoded.
        if (json.has("Result")) {
            obj = mGson.fromJson(json.getString("Result"), TcUser.class);
        } else {
            obj = mGson.fromJson(jsonContent, TcUser.class);
        }
        return obj;
    }
}
