/*
 * Parses a JSON object into one flat TcGroup. Each top-level value that is a JSON array is walked,
 * and each of its elements is handed as text to the sub-parser. The sub-parser's result is
 * appended to the group. Non-array values are skipped, and arrays under different keys all land in
 * the same group.
 */
package com.cyderix.common.parser;

import com.cyderix.common.entlty.TcGroup;
import com.cyderix.common.entlty.TcType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupParser<T extends TcType> extends AbstractParser<TcType> {

	private Parser<? extends TcType> mSubParser;
	
	public GroupParser(Parser<? extends TcType> subParser) {
		mSubParser = subParser;
	}
	
	@Override
	public TcGroup<TcType> parse(String jsonContent) throws JSONException {
		TcGroup<TcType> group = new TcGroup<TcType>();
		
		JSONObject json = new JSONObject(jsonContent);
		Iterator<String> it = json.keys();
		while(it.hasNext()) {
			String key = it.next();
			Object obj = json.get(key);
			if (!(obj instanceof JSONArray)) {
				continue;
			} else {
				parse(group, (JSONArray)obj);
			}
		}
		
		return group;
	}
	
	@SuppressWarnings("unchecked")
	private void parse(TcGroup group, JSONArray array) throws JSONException {
		int m = array.length();
		for (int i = 0; i < m; i++) {
			// Each element is turned back into text with toString, so an element {"a":1} reaches
			// the sub-parser as that JSON string.
			Object element = array.get(i);
			group.add(mSubParser.parse(element.toString()));
		}
	}
	
}
