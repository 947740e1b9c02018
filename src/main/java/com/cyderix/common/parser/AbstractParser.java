/*
 * Base for parsers that only redeclares parse as abstract, limiting results to TcType subtypes.
 */
package com.cyderix.common.parser;

import com.cyderix.common.entlty.TcType;

import org.json.JSONException;

public abstract class AbstractParser<T extends TcType> implements Parser<T> {

	@Override
	public abstract T parse(String content) throws JSONException;
	
}
