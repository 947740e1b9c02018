/*
 * Decodes only the last entry of the AccessStandardList array in a JSON object into a TcMovedQuery
 * with Gson.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcMovedQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析器
 */
public class TcMovedParser extends AbstractParser<TcMovedQuery> {

    @Override
    public TcMovedQuery parse(String jsonContent) throws JSONException {
        JSONArray jsonArray = new JSONObject(jsonContent).getJSONArray("AccessStandardList");
        // Index length minus one picks the final element; an empty array gives index -1, which
        // makes get throw JSONException.
        String s = jsonArray.get(jsonArray.length() - 1).toString();
        Gson mGson = new Gson();
        return mGson.fromJson(s, TcMovedQuery.class);

    }

}
