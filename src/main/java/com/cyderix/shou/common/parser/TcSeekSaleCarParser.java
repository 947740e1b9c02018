/*
 * Turns a JSON string into a TcSeekSaleCar using a Gson instance built per call; malformed JSON
 * throws Gson's unchecked syntax exception.
 */
package com.cyderix.shou.common.parser;

import com.google.gson.Gson;
import com.cyderix.common.parser.AbstractParser;
import com.cyderix.shou.entlty.TcSeekSaleCar;

import org.json.JSONException;

/**
 * Json解析器
 */
public class TcSeekSaleCarParser extends AbstractParser<TcSeekSaleCar> {

    @Override
    public TcSeekSaleCar parse(String jsonContent) throws JSONException {
        Gson mGson = new Gson();
        return mGson.fromJson(jsonContent, TcSeekSaleCar.class);

    }

}
