// Stands in for the back-end's buy/sell board (急求急售): urgent-buy (type 1, BID) and urgent-sale (type 2, SID)
// posts seeded from seed.json (seekPosts, salePosts) and published by the app, the members' favourites of them,
// the public lists per city, the members' own lists, the sale detail, restart, delete and today's count.
package com.cyderix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The board's endpoints and state. */
public final class BoardEndpoints {
	private BoardEndpoints() {}

	/** How long a post stays current after it is published or restarted. */
	static final long LIFE = 30 * Store.DAY;

	/** One post. Brand, series, model, price, mileage, licence, plate city and times live in {@link #car}. */
	static final class Post {
		int type, id;
		String euId, linkman, mobile, description = "";
		List<String> cityIds = new ArrayList<>();
		List<String> images = new ArrayList<>();
		final Store.CarSource car = new Store.CarSource();
		long expiresMs;
		boolean deleted;

		boolean expired(Store st) {
			return st.now() > expiresMs;
		}
	}

	/** The board of one server instance. */
	static final class State {
		final Map<String, Post> posts = new LinkedHashMap<>();
		/** Favourites: "euId/type/id" -> time added, in insertion order. */
		final Map<String, Long> favs = new LinkedHashMap<>();
		int nextBid = 1, nextSid = 1;

		State(Store st) {
			for (JsonElement e : st.arr("seekPosts"))
				add(st, e.getAsJsonObject(), 1);
			for (JsonElement e : st.arr("salePosts"))
				add(st, e.getAsJsonObject(), 2);
		}

		private void add(Store st, JsonObject o, int type) {
			Post p = new Post();
			p.type = type;
			p.id = o.get(type == 1 ? "BID" : "SID").getAsInt();
			p.euId = o.get("EuId").getAsString();
			for (JsonElement c : o.getAsJsonArray("CityIds"))
				p.cityIds.add(c.getAsString());
			Store.CarSource c = Reply.GSON.fromJson(o, Store.CarSource.class);
			copyCar(c, p.car);
			p.car.CarId = (type == 1 ? "buy" : "sale") + p.id;
			p.car.CityId = o.has("CarCityId") ? o.get("CarCityId").getAsString() : null;
			p.car.publishedMs = st.startMs - (long) (c.HoursAgo * Store.HOUR);
			if (o.has("LicenceMonthsAgo")) {
				p.car.licenceMs = st.monthsAgoMs(c.LicenceMonthsAgo);
				p.car.LicenceMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(p.car.licenceMs);
			}
			p.linkman = o.get("Linkman").getAsString();
			p.mobile = o.get("Mobile").getAsString();
			p.description = c.Description == null ? "" : c.Description;
			for (int i = 1; i <= c.Photos; i++)
				p.images.add(Photos.carPhoto(p.car.CarId, i));
			boolean expired = o.has("Expired") && o.get("Expired").getAsInt() == 1;
			p.expiresMs = expired ? st.startMs - Store.HOUR : p.car.publishedMs + LIFE;
			put(p);
		}

		private static void copyCar(Store.CarSource from, Store.CarSource to) {
			to.BrandId = from.BrandId;
			to.SeriesKey = from.SeriesKey;
			to.ModelId = from.ModelId;
			to.Price = from.Price;
			to.Mileage = from.Mileage;
		}

		void put(Post p) {
			posts.put(p.type + "/" + p.id, p);
			if (p.type == 1)
				nextBid = Math.max(nextBid, p.id + 1);
			else
				nextSid = Math.max(nextSid, p.id + 1);
		}

		/** A post that is not deleted, or null. */
		Post post(int type, String id) {
			Post p = id == null ? null : posts.get(type + "/" + id.trim());
			return p == null || p.deleted ? null : p;
		}

		boolean isFav(String euId, int type, int id) {
			return euId != null && favs.containsKey(euId.trim() + "/" + type + "/" + id);
		}
	}

	static State state(Request req) {
		Store st = req.store();
		return st.ext("board", () -> new State(st));
	}

	public static void register(ShouServer s) {
		s.register("/api/GetBuyList", req -> cityList(req, 1));
		s.register("/api/GetSaveList", req -> cityList(req, 2));
		s.register("/api/AddBuyAndSellFavorite", BoardEndpoints::addFavorite);
		s.register("/api/GetSaveItem", BoardEndpoints::saleItem);
		s.register("/api/GetBuyAndSaleInfo", BoardEndpoints::todayCount);
		s.register("/api/GetSaleList", req -> own(req, 2));
		s.register("/api/GetSaleCollect", req -> favorites(req, 2));
		s.register("/api/GetSelfBuyList", req -> req.getInt("buyType", 1) == 2 ? favorites(req, 1) : own(req, 1));
		s.register("/api/UpdateBuyAndSellItem", BoardEndpoints::restart);
		s.register("/api/UpdateBuyInfoStatus", BoardEndpoints::deleteOwn);
		s.register("/api/DeleteBuyAndSaleItem", BoardEndpoints::deleteFavorite);
	}

	static final Comparator<Post> NEWEST = (a, b) -> {
		int r = Long.compare(b.car.publishedMs, a.car.publishedMs);
		return r != 0 ? r : Integer.compare(b.id, a.id);
	};

	/** Brand, series and model names, e.g. "丰田卡罗拉 2013款 1.6L 自动GL". */
	static String title(Store st, Post p) {
		Store.Brand b = st.brand(p.car.BrandId);
		Store.Series s = st.series(p.car.SeriesKey);
		Store.Model m = st.model(p.car.ModelId);
		return (b == null ? "" : b.Name) + (s == null ? "" : s.Value) + (m == null ? "" : " " + m.Name);
	}

	static String cityNames(Store st, Post p) {
		StringBuilder b = new StringBuilder();
		for (String c : p.cityIds)
			b.append(b.length() > 0 ? " " : "").append(st.cityName(c));
		return b.toString();
	}

	/** A list row as TcSeekSaleCar reads it; PublishTime in epoch ms. */
	static JsonObject row(Store st, State bs, Post p, String memberId) {
		JsonObject o = new JsonObject();
		o.addProperty(p.type == 1 ? "BID" : "SID", p.id);
		o.addProperty("Title", title(st, p));
		if (p.type == 1) {
			o.addProperty("SubTitle", p.description.isEmpty() ? "求购" + cityNames(st, p) : p.description);
		} else {
			String licence = p.car.licenceMs > 0 ? p.car.LicenceMonth.substring(0, 4) + "年上牌" : "未上牌";
			o.addProperty("SubTitle", licence + " | " + Store.num(p.car.Mileage) + "万公里 | "
					+ Store.num(p.car.Price) + "万 | " + st.cityName(p.car.CityId));
			o.addProperty("Image", p.images.isEmpty() ? "" : p.images.get(0));
		}
		o.addProperty("Linkman", p.linkman);
		o.addProperty("Mobile", p.mobile);
		o.addProperty("PublishTime", String.valueOf(p.car.publishedMs));
		o.addProperty("Collect", bs.isFav(memberId, p.type, p.id) ? 1 : 0);
		o.addProperty("Expired", p.expired(st) ? 1 : 0);
		o.addProperty("PostArea", cityNames(st, p));
		return o;
	}

	static Reply rows(Request req, State bs, List<Post> all, String memberId) {
		JsonArray a = new JsonArray();
		for (Post p : Paging.page(all, req))
			a.add(row(req.store(), bs, p, memberId));
		return Reply.list(a, all.size());
	}

	/** GetBuyList / GetSaveList: cityId, pageindex, pagesize, mBrandId, seriesId, carTypeId, memberId;
	 *  sale also price, carage, mileage (indices of the app's lists, 0 = any). Expired seek posts stay listed
	 *  (the seek row shows 已过期); expired sale posts do not (the sale row has no such state). */
	static Reply cityList(Request req, int type) {
		Store st = req.store();
		State bs = state(req);
		String city = req.get("cityId", "");
		String model = CarEndpoints.opt(req, "carTypeId");
		CarEndpoints.Filter f = new CarEndpoints.Filter();
		f.brandId = CarEndpoints.opt(req, "mBrandId");
		f.seriesKey = CarEndpoints.opt(req, "seriesId");
		if (type == 2) {
			f.price = req.getInt("price", 0);
			f.age = req.getInt("carage", 0);
			f.mileage = req.getInt("mileage", 0);
		}
		List<Post> all = new ArrayList<>();
		for (Post p : bs.posts.values())
			if (p.type == type && !p.deleted && p.cityIds.contains(city) && f.matches(st, p.car)
					&& (model == null || model.equals(p.car.ModelId)) && (type == 1 || !p.expired(st)))
				all.add(p);
		all.sort(NEWEST);
		return rows(req, bs, all, req.get("memberId", null));
	}

	/** GetSaleList / GetSelfBuyList buyType=1: the member's own posts, expired ones included. */
	static Reply own(Request req, int type) {
		State bs = state(req);
		String member = req.get("memberId", "");
		List<Post> all = new ArrayList<>();
		for (Post p : bs.posts.values())
			if (p.type == type && !p.deleted && p.euId.equals(member))
				all.add(p);
		all.sort(NEWEST);
		return rows(req, bs, all, member);
	}

	/** GetSaleCollect / GetSelfBuyList buyType=2: the member's favourites, newest favourite first. */
	static Reply favorites(Request req, int type) {
		State bs = state(req);
		String member = req.get("memberId", "");
		List<Post> all = new ArrayList<>();
		String prefix = member + "/" + type + "/";
		for (String k : bs.favs.keySet())
			if (k.startsWith(prefix)) {
				Post p = bs.post(type, k.substring(prefix.length()));
				if (p != null)
					all.add(0, p);
			}
		return rows(req, bs, all, member);
	}

	/** AddBuyAndSellFavorite: id, Memberid, type (1 seek, 2 sale); a repeat succeeds. */
	static Reply addFavorite(Request req) {
		Store st = req.store();
		State bs = state(req);
		Store.Member m = st.member(req.get("Memberid"));
		if (m == null)
			return Reply.fail("请先登录");
		int type = req.getInt("type", 0);
		Post p = bs.post(type, req.get("id"));
		if (p == null)
			return Reply.fail("该信息不存在或已删除");
		String k = m.EuId + "/" + type + "/" + p.id;
		if (!bs.favs.containsKey(k))
			bs.favs.put(k, st.now());
		return Reply.ok("收藏成功");
	}

	/** GetSaveItem: sId, memberId -> the flat TcSaleDetailCar object. */
	static Reply saleItem(Request req) {
		Store st = req.store();
		Post p = state(req).post(2, req.get("sId"));
		if (p == null)
			return Reply.fail("该车源不存在或已删除");
		JsonObject o = new JsonObject();
		o.addProperty("SID", p.id);
		o.addProperty("Title", title(st, p));
		o.addProperty("Price", Store.num(p.car.Price));
		double y = st.ageYears(p.car);
		o.addProperty("CarAge", p.car.licenceMs == 0 ? "0" : y < 1 ? "不足1年" : String.valueOf((int) y));
		o.addProperty("Mileage", Store.num(p.car.Mileage));
		o.addProperty("OnLicenceTime", p.car.licenceMs > 0 ? p.car.LicenceMonth : "未上牌");
		o.addProperty("Description", p.description);
		JsonArray images = new JsonArray();
		for (String u : p.images)
			images.add(u);
		o.add("Images", images);
		o.addProperty("Linkman", p.linkman);
		o.addProperty("Mobile", p.mobile);
		o.addProperty("PublishTime", String.valueOf(p.car.publishedMs));
		return Reply.okWith(o);
	}

	/** GetBuyAndSaleInfo: cityId, memberId -> ItemCount = buy and sale posts published today for the city. */
	static Reply todayCount(Request req) {
		Store st = req.store();
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(st.now());
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		String city = req.get("cityId", "");
		int n = 0;
		for (Post p : state(req).posts.values())
			if (!p.deleted && p.cityIds.contains(city) && p.car.publishedMs >= midnight.getTimeInMillis())
				n++;
		JsonObject o = new JsonObject();
		o.addProperty("ItemCount", n);
		return Reply.okWith(o);
	}

	/** UpdateBuyAndSellItem: type, bid -> published again now, current for another LIFE. */
	static Reply restart(Request req) {
		Store st = req.store();
		Post p = state(req).post(req.getInt("type", 0), req.get("bid"));
		if (p == null)
			return Reply.fail("该信息不存在或已删除");
		p.car.publishedMs = st.now();
		p.expiresMs = p.car.publishedMs + LIFE;
		return Reply.ok("操作成功");
	}

	/** UpdateBuyInfoStatus: type, buyId, memberId -> deletes the member's own post. */
	static Reply deleteOwn(Request req) {
		State bs = state(req);
		Post p = bs.post(req.getInt("type", 0), req.get("buyId"));
		if (p == null)
			return Reply.fail("该信息不存在或已删除");
		if (!p.euId.equals(req.get("memberId", "")))
			return Reply.fail("无权操作该信息");
		p.deleted = true;
		return Reply.ok("操作成功");
	}

	/** DeleteBuyAndSaleItem: type, buyId, memberId -> removes the member's favourite. */
	static Reply deleteFavorite(Request req) {
		State bs = state(req);
		String k = req.get("memberId", "") + "/" + req.getInt("type", 0) + "/" + req.get("buyId", "");
		if (bs.favs.remove(k) == null)
			return Reply.fail("该收藏不存在");
		return Reply.ok("操作成功");
	}
}
