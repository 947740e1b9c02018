/*
 * Reads a JSON string into a TcDetailCar with a per-call Gson instance that binds each key to the
 * field of the same name.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcDetailCar;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcDetailCarParser extends AbstractParser<TcDetailCar> {

    @Override
    public TcDetailCar parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcDetailCar.class);

    }

}
