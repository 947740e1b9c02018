// Stands in for the back-end's response writer: the JSON envelopes the app's parsers read
// ({"Success":..,"Message":..}, lists with ItemCount, the .ashx {"Result":..} form) and raw bytes (photos).
package com.cyderix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** An HTTP answer: status, content type and body. */
public final class Reply {
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	public final int status;
	public final String contentType;
	public final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** 200 with the JSON text of the element (UTF-8). */
	public static Reply json(JsonElement e) {
		return text(GSON.toJson(e));
	}

	/** 200 with the given JSON text (UTF-8). */
	public static Reply text(String json) {
		return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String contentType, byte[] body) {
		return new Reply(200, contentType, body);
	}

	public static Reply notFound(String what) {
		return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(StandardCharsets.UTF_8));
	}

	/** {"Success":true,"Message":""} */
	public static JsonObject okObject() {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		o.addProperty("Message", "");
		return o;
	}

	/** {"Success":true,"Message":""} */
	public static Reply ok() {
		return json(okObject());
	}

	/** {"Success":true,"Message":message} */
	public static Reply ok(String message) {
		JsonObject o = okObject();
		o.addProperty("Message", message);
		return json(o);
	}

	/** {"Success":true,"Message":"",<key>:<value>} */
	public static Reply ok(String key, JsonElement value) {
		JsonObject o = okObject();
		o.add(key, value);
		return json(o);
	}

	/** {"Success":true,"Message":"", ...every member of extra} */
	public static Reply okWith(JsonObject extra) {
		JsonObject o = okObject();
		for (Map.Entry<String, JsonElement> e : extra.entrySet())
			o.add(e.getKey(), e.getValue());
		return json(o);
	}

	/** {"Success":false,"Message":message}: the app's error envelope (JSONVerify throws with Message). */
	public static Reply fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", false);
		o.addProperty("Message", message);
		return json(o);
	}

	/** {"Success":true,"Message":"","ItemCount":itemCount,<key>:items}: one list, the total number of rows. */
	public static Reply list(String key, JsonArray items, int itemCount) {
		JsonObject o = okObject();
		o.addProperty("ItemCount", itemCount);
		o.add(key, items);
		return json(o);
	}

	/** The car-list envelope: {"Success":true,"Message":"","ItemCount":n,"Items":[...]} */
	public static Reply list(JsonArray items, int itemCount) {
		return list("Items", items, itemCount);
	}

	/** The .ashx / comsume2 form: {"Result":result,"Message":message} */
	public static Reply result(int result, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Result", result);
		o.addProperty("Message", message);
		return json(o);
	}
}
