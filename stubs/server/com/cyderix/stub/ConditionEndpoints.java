// Stands in for the back-end's intent-list and custom-condition (定制/订车) actions: /api/CarSourceTrace,
// /api/BookCarAdd, /api/BookCarSelfList, /api/BookCarDelete, /api/BookCarReset, /api/BookCarCountInfo and
// /api/GetBookedCarsList. A condition is valid for 7 days from its creation or restart; its matches are the
// stored car sources that fit it and were published within the recent window.
package com.cyderix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Intent cars and custom conditions. */
public final class ConditionEndpoints {
	private ConditionEndpoints() {}

	/** Days a condition stays valid. */
	static final long VALID = 7 * Store.DAY;
	/** "近期": matches count the car sources published within this window. */
	static final long RECENT = 30 * Store.DAY;
	/** Conditions a member may keep. */
	static final int LIMIT = 5;

	public static void register(ShouServer s) {
		s.register("/api/CarSourceTrace", ConditionEndpoints::carSourceTrace);
		s.register("/api/BookCarAdd", ConditionEndpoints::bookCarAdd);
		s.register("/api/BookCarSelfList", ConditionEndpoints::bookCarSelfList);
		s.register("/api/BookCarDelete", ConditionEndpoints::bookCarDelete);
		s.register("/api/BookCarReset", ConditionEndpoints::bookCarReset);
		s.register("/api/BookCarCountInfo", ConditionEndpoints::bookCarCountInfo);
		s.register("/api/GetBookedCarsList", ConditionEndpoints::getBookedCarsList);
	}

	/** CarSourceTrace: memId, carSourceType, pageindex, pagesize -> the member's collected cars, newest added first, Collect=1. */
	static Reply carSourceTrace(Request req) {
		Store st = req.store();
		String mem = req.get("memId", null);
		int type = req.getInt("carSourceType", 0);
		List<Store.CarSource> all = new ArrayList<>();
		for (String id : st.traceIds(mem)) {
			Store.CarSource c = st.car(id);
			if (c != null && (type == 0 || c.CarSourceType == type))
				all.add(c);
		}
		return Reply.list(CarEndpoints.carsJson(st, Paging.page(all, req), mem), all.size());
	}

	/** The car-source filter of a condition (both types), recent cars only. */
	static CarEndpoints.Filter filter(Store st, Store.Condition c) {
		CarEndpoints.Filter f = new CarEndpoints.Filter();
		f.cityId = c.cityId;
		f.brandId = c.MBrandId;
		f.seriesKey = c.SeriadId;
		f.level = c.Level == null || c.Level.isEmpty() ? null : c.Level;
		f.price = c.Price;
		f.age = c.Age;
		f.mileage = c.Driving;
		f.since = st.now() - RECENT;
		return f;
	}

	static int newCarCount(Store st, Store.Condition c) {
		return CarEndpoints.search(st, filter(st, c)).size();
	}

	static int index(Request req, String name, int length) {
		int i = req.getInt(name, 0);
		return i >= 1 && i < length ? i : 0;
	}

	/** BookCarAdd: cityId, userid, MBrandId, SeriadId, Level, Price, Age, Driving. */
	static Reply bookCarAdd(Request req) {
		Store st = req.store();
		Store.Member m = st.member(req.get("userid"));
		if (m == null)
			return Reply.fail("请先登录");
		String cityId = req.get("cityId", null);
		if (st.city(cityId) == null)
			return Reply.fail("请选择城市");
		Store.Brand b = st.brand(req.get("MBrandId"));
		if (b == null)
			return Reply.fail("请选择品牌");
		Store.Series s = st.series(req.get("SeriadId"));
		if (s == null || !s.BrandId.equals(b.Id))
			return Reply.fail("请选择车系");
		if (st.conditionsOf(m.EuId).size() >= LIMIT)
			return Reply.fail("最多只能添加" + LIMIT + "个条件");
		Store.Condition c = new Store.Condition();
		c.EvNId = st.newConditionId();
		c.userid = m.EuId;
		c.cityId = cityId;
		c.MBrandId = b.Id;
		c.SeriadId = s.Key;
		String level = CarEndpoints.opt(req, "Level");
		c.Level = level == null ? "" : level;
		c.Price = index(req, "Price", CarEndpoints.PRICE_TEXT.length);
		c.Age = index(req, "Age", CarEndpoints.AGE_TEXT.length);
		c.Driving = index(req, "Driving", CarEndpoints.MILE_TEXT.length);
		c.createdMs = st.now();
		c.validUntilMs = c.createdMs + VALID;
		st.conditions.add(c);
		return Reply.ok("保存成功");
	}

	/** A condition as TcCondition reads it. */
	static JsonObject conditionJson(Store st, Store.Condition c) {
		Store.Brand b = st.brand(c.MBrandId);
		Store.Series s = st.series(c.SeriadId);
		Store.Member m = st.member(c.userid);
		JsonObject o = new JsonObject();
		o.addProperty("EvNId", c.EvNId);
		o.addProperty("CityName", st.cityName(c.cityId));
		o.addProperty("MBrandName", b == null ? "" : b.Name);
		o.addProperty("CarSerailName", s == null ? "" : s.Value);
		o.addProperty("Level", c.Level == null ? "" : c.Level);
		o.addProperty("Age", c.Age > 0 ? CarEndpoints.AGE_TEXT[c.Age] : "");
		o.addProperty("DrivingMileage", c.Driving > 0 ? CarEndpoints.MILE_TEXT[c.Driving] : "");
		o.addProperty("Price", c.Price > 0 ? CarEndpoints.PRICE_TEXT[c.Price] : "");
		o.addProperty("NewCarCount", newCarCount(st, c));
		o.addProperty("IsDelayed", st.now() > c.validUntilMs);
		o.addProperty("CreateTime", Store.dateTime(c.createdMs));
		o.addProperty("CarFullName", (b == null ? "" : b.Name) + (s == null ? "" : s.Value));
		o.addProperty("EuName", m == null ? "" : m.EuName);
		o.addProperty("EuMobile", m == null ? "" : m.Mobile);
		return o;
	}

	/** BookCarSelfList: userid -> the member's conditions, newest first. */
	static Reply bookCarSelfList(Request req) {
		Store st = req.store();
		List<Store.Condition> l = st.conditionsOf(req.get("userid", ""));
		l.sort((a, b) -> Long.compare(b.createdMs, a.createdMs));
		JsonArray a = new JsonArray();
		for (Store.Condition c : l)
			a.add(conditionJson(st, c));
		return Reply.list("Result", a, a.size());
	}

	static Store.Condition own(Request req) {
		Store.Condition c = req.store().condition(req.get("bookid"));
		return c != null && c.userid.equals(req.get("userid", "")) ? c : null;
	}

	/** BookCarDelete: userid, bookid. */
	static Reply bookCarDelete(Request req) {
		Store.Condition c = own(req);
		if (c == null)
			return Reply.fail("该条件不存在");
		req.store().conditions.remove(c);
		return Reply.ok("删除成功");
	}

	/** BookCarReset: userid, bookid -> valid for another 7 days from now. */
	static Reply bookCarReset(Request req) {
		Store.Condition c = own(req);
		if (c == null)
			return Reply.fail("该条件不存在");
		c.validUntilMs = req.store().now() + VALID;
		return Reply.ok("操作成功");
	}

	/** BookCarCountInfo: userid -> Result true when a valid condition has matches. */
	static Reply bookCarCountInfo(Request req) {
		Store st = req.store();
		boolean any = false;
		for (Store.Condition c : st.conditionsOf(req.get("userid", "")))
			if (st.now() <= c.validUntilMs && newCarCount(st, c) > 0)
				any = true;
		return Reply.ok("Result", new com.google.gson.JsonPrimitive(any));
	}

	/** GetBookedCarsList: bookid, memberid, CarSourceType, pageindex, pagesize -> the condition's matches of that type. */
	static Reply getBookedCarsList(Request req) {
		Store st = req.store();
		Store.Condition c = st.condition(req.get("bookid"));
		String member = req.get("memberid", null);
		if (c == null || (member != null && !member.equals(c.userid)))
			return Reply.fail("该条件不存在");
		CarEndpoints.Filter f = filter(st, c);
		f.type = req.getInt("CarSourceType", 0);
		List<Store.CarSource> all = CarEndpoints.search(st, f);
		// the condition's owner is the member whose Collect marks are shown
		return Reply.list(CarEndpoints.carsJson(st, Paging.page(all, req), c.userid), all.size());
	}
}
