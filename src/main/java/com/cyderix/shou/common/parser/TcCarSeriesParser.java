/*
 * Converts a JSON string into a TcCarSeriesItem using Gson's reflective field mapping; malformed
 * input surfaces as Gson's unchecked exception rather than JSONException.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcCarSeriesItem;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcCarSeriesParser extends AbstractParser<TcCarSeriesItem> {

    @Override
    public TcCarSeriesItem parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcCarSeriesItem.class);

    }

}
