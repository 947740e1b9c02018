// Stands in for the back-end's tool services: the model catalogue (cartype.ashx: brands, series of a brand,
// models of a series), the registration emission standards per city (AccessStandard.ashx), the valuation
// (NewEvaluatePrice.ashx), and the feedback inbox the feedback SDK stand-in posts to (/stub/feedback).
package com.cyderix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Catalogue, standards, valuation and feedback. */
public final class ToolEndpoints {
	private ToolEndpoints() {}

	public static void register(ShouServer s) {
		s.registerAshx("/carbasicino/pinggu/cartype.ashx", ToolEndpoints::carType);
		s.registerAshx("/App/AccessStandard.ashx", ToolEndpoints::accessStandard);
		s.registerAshx("/app/NewEvaluatePrice.ashx", ToolEndpoints::evaluate);
		s.registerOpen("/stub/feedback", ToolEndpoints::feedback);
	}

	/** {"Result":1,"Message":"","Data":[...]}: the form JSONVerify.comsume2 reads. */
	static Reply data(JsonArray rows) {
		JsonObject o = new JsonObject();
		o.addProperty("Result", 1);
		o.addProperty("Message", "");
		o.add("Data", rows);
		return Reply.json(o);
	}

	/** cartype.ashx: s (series key) -> its models {car_Id,car_Name,car_YearType}; else b (brand id) -> its series
	 *  [{BrandName,SerialCount,SerialDetail:[{SerialID,SerialName}]}]; else every brand {bs_Id,bs_Name,GroupName,bs_logoPath}. */
	static Reply carType(Request req) {
		Store st = req.store();
		String seriesKey = req.get("s", null);
		String brandId = req.get("b", null);
		JsonArray rows = new JsonArray();
		if (seriesKey != null) {
			Store.Series s = st.series(seriesKey);
			if (s == null)
				return Reply.result(0, "该车系不存在");
			List<Store.Model> models = new ArrayList<>(s.Models);
			models.sort((a, b) -> b.YearType.compareTo(a.YearType));
			for (Store.Model m : models) {
				JsonObject o = new JsonObject();
				o.addProperty("car_Id", m.Id);
				o.addProperty("car_Name", m.Name);
				o.addProperty("car_YearType", m.YearType);
				rows.add(o);
			}
		} else if (brandId != null) {
			Store.Brand b = st.brand(brandId);
			if (b == null)
				return Reply.result(0, "该品牌不存在");
			JsonObject group = new JsonObject();
			group.addProperty("BrandName", b.Name);
			group.addProperty("SerialCount", b.Series.size());
			JsonArray detail = new JsonArray();
			for (Store.Series s : b.Series) {
				JsonObject o = new JsonObject();
				o.addProperty("SerialID", s.Key);
				o.addProperty("SerialName", s.Value);
				detail.add(o);
			}
			group.add("SerialDetail", detail);
			rows.add(group);
		} else {
			List<Store.Brand> brands = new ArrayList<>(st.brands);
			brands.sort((a, b) -> a.GroupName.compareTo(b.GroupName));
			for (Store.Brand b : brands) {
				JsonObject o = new JsonObject();
				o.addProperty("bs_Id", b.Id);
				o.addProperty("bs_Name", b.Name);
				o.addProperty("GroupName", b.GroupName);
				o.addProperty("bs_logoPath", Photos.brandLogo(b.Id));
				rows.add(o);
			}
		}
		return data(rows);
	}

	/** AccessStandard.ashx: cid -> {"AccessStandardList":[the city's standards, oldest first]} (the app shows the last). */
	static Reply accessStandard(Request req) {
		String cid = req.get("cid", "");
		JsonArray list = new JsonArray();
		for (JsonElement e : req.store().arr("accessStandards"))
			if (cid.equals(e.getAsJsonObject().get("City_Id").getAsString()))
				list.add(e);
		JsonObject o = new JsonObject();
		o.add("AccessStandardList", list);
		return Reply.json(o);
	}

	/** NewEvaluatePrice.ashx: c (model id), y (yyyy-MM registration), m (mileage in km) -> {"Result":1,
	 *  "Message":"<low>-<high>" 万, VendorPrice, ReferencePrice (the model's new and dealer price),
	 *  MinPrice, MaxPrice (the asking prices of the series' cars and sale posts, "" without any)}. */
	static Reply evaluate(Request req) {
		Store st = req.store();
		Store.Model model = st.model(req.get("c"));
		if (model == null)
			return Reply.result(0, "暂无该车型估价");
		long licence = req.get("y", "").matches("\\d{4}-\\d{2}") ? Store.monthMs(req.get("y", "")) : 0;
		if (licence == 0 || licence > st.now())
			return Reply.result(0, "上牌日期有误");
		double km;
		try {
			km = Double.parseDouble(req.get("m", ""));
		} catch (NumberFormatException e) {
			return Reply.result(0, "行驶里程有误");
		}
		double years = (st.now() - licence) / (365.25 * Store.DAY);
		// 15% in the first year, then 10% a year; 1% off per 10,000 km beyond 15,000 km a year (within -15%..+5%)
		double age = years <= 1 ? 1 - 0.15 * years : 0.85 * Math.pow(0.9, years - 1);
		double wear = Math.max(0.85, Math.min(1.05, 1 - 0.01 * (km / 10000 - 1.5 * years)));
		double centre = Math.max(model.NewPrice * age * wear, model.NewPrice * 0.05);
		JsonObject o = new JsonObject();
		o.addProperty("Result", 1);
		o.addProperty("Message", Store.num(centre * 0.94) + "-" + Store.num(centre * 1.06));
		o.addProperty("VendorPrice", Store.num(model.NewPrice));
		o.addProperty("ReferencePrice", Store.num(model.DealerPrice));
		double min = Double.MAX_VALUE, max = 0;
		List<Store.CarSource> asking = new ArrayList<>(st.cars.values());
		for (BoardEndpoints.Post p : BoardEndpoints.state(req).posts.values())
			if (p.type == 2 && !p.deleted)
				asking.add(p.car);
		for (Store.CarSource c : asking)
			if (model.SeriesKey.equals(c.SeriesKey)) {
				min = Math.min(min, c.Price);
				max = Math.max(max, c.Price);
			}
		o.addProperty("MinPrice", max > 0 ? Store.num(min) : "");
		o.addProperty("MaxPrice", max > 0 ? Store.num(max) : "");
		return Reply.json(o);
	}

	/** Feedback conversations: id -> replies {ReplyId,Type,Content,Contact,Time}, in arrival order. */
	public static final class Inbox {
		public final Map<String, JsonArray> conversations = new LinkedHashMap<>();
	}

	/** /stub/feedback (POST form, no sign): id (conversation), and to add a reply reply_id, content, contact,
	 *  type (user_reply, or dev_reply for the team's answer); a repeated reply_id is stored once.
	 *  Answers {"Success":true,"Message":"","Replies":[every reply of the conversation]}. */
	static Reply feedback(Request req) {
		Inbox inbox = req.store().ext("feedback", Inbox::new);
		String id = req.get("id", null);
		if (id == null)
			return Reply.fail("缺少会话");
		JsonArray replies = inbox.conversations.computeIfAbsent(id, k -> new JsonArray());
		String replyId = req.get("reply_id", null);
		if (replyId != null && req.has("content")) {
			boolean known = false;
			for (JsonElement e : replies)
				known |= replyId.equals(e.getAsJsonObject().get("ReplyId").getAsString());
			if (!known) {
				JsonObject r = new JsonObject();
				r.addProperty("ReplyId", replyId);
				r.addProperty("Type", req.get("type", "user_reply"));
				r.addProperty("Content", req.get("content"));
				r.addProperty("Contact", req.get("contact", ""));
				r.addProperty("Time", req.store().now());
				replies.add(r);
				ShouServer.log("feedback " + id + ": " + req.get("content") + " (" + req.get("contact", "") + ")");
			}
		}
		return Reply.ok("Replies", replies);
	}
}
