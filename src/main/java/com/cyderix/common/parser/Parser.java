/*
 * Contract for turning a string into a TcType, reporting malformed JSON with JSONException.
 */
package com.cyderix.common.parser;

import com.cyderix.common.entlty.TcType;

import org.json.JSONException;

public interface Parser<T extends TcType> {
	
	public T parse(String content) throws JSONException;
	
}
