// Stands in for the back-end's car-source actions: /api/CarSource (list with filters and paging),
// /api/CarSourceItem (detail with recommended cars), /api/AddTrace (the member's intent list),
// /api/CityInfo (cities of a province) and /api/BrandInfo (series of a brand).
package com.cyderix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Car sources, intent list, cities and series. */
public final class CarEndpoints {
	private CarEndpoints() {}

	/** Price bands of the app's TcConstant.prices (万元), index 1..10: [low, high). */
	static final double[][] PRICE_BANDS = {null, {0, 3}, {3, 5}, {5, 8}, {8, 12}, {12, 18}, {18, 24}, {24, 35},
			{35, 60}, {60, 100}, {100, Double.MAX_VALUE}};
	/** Age bands of TcConstant.carAge (years), index 1..6: (low, high]. */
	static final double[][] AGE_BANDS = {null, {-1, 1}, {-1, 2}, {-1, 3}, {3, 5}, {5, 8}, {8, Double.MAX_VALUE}};
	/** Mileage bands of TcConstant.miles (万公里), index 1..4: below the bound. */
	static final double[] MILE_BANDS = {0, 1, 3, 5, 10};
	/** Texts of the app's TcConstant lists, for display. */
	static final String[] PRICE_TEXT = {"不限", "3万以下", "3-5万", "5-8万", "8-12万", "12-18万", "18-24万", "24-35万",
			"35-60万", "60-100万", "100万以上"};
	static final String[] AGE_TEXT = {"不限", "1年以内", "2年以内", "3年以内", "3-5年", "5-8年", "8年以上"};
	static final String[] MILE_TEXT = {"不限", "一万公里以下", "三万公里以下", "五万公里以下", "十万公里以下"};

	public static void register(ShouServer s) {
		s.register("/api/CarSource", CarEndpoints::carSource);
		s.register("/api/CarSourceItem", CarEndpoints::carSourceItem);
		s.register("/api/AddTrace", CarEndpoints::addTrace);
		s.register("/api/CityInfo", CarEndpoints::cityInfo);
		s.register("/api/BrandInfo", CarEndpoints::brandInfo);
	}

	/** The filters of a car-source search; null / 0 = any. */
	static final class Filter {
		String cityId, brandId, seriesKey, level;
		int type, price, age, mileage;
		/** Only cars published at or after this time (0 = any). */
		long since;

		boolean matches(Store st, Store.CarSource c) {
			if (cityId != null && !cityId.equals(c.CityId))
				return false;
			if (type != 0 && type != c.CarSourceType)
				return false;
			if (brandId != null && !brandId.equals(c.BrandId))
				return false;
			if (seriesKey != null && !seriesKey.equals(c.SeriesKey))
				return false;
			if (level != null) {
				Store.Series s = st.series(c.SeriesKey);
				if (s == null || !level.equals(s.Level))
					return false;
			}
			if (price >= 1 && price < PRICE_BANDS.length) {
				double[] b = PRICE_BANDS[price];
				if (c.Price < b[0] || c.Price >= b[1])
					return false;
			}
			if (age >= 1 && age < AGE_BANDS.length) {
				double[] b = AGE_BANDS[age];
				double y = st.ageYears(c);
				if (y <= b[0] || y > b[1])
					return false;
			}
			if (mileage >= 1 && mileage < MILE_BANDS.length && c.Mileage >= MILE_BANDS[mileage])
				return false;
			if (since > 0 && c.publishedMs < since)
				return false;
			return true;
		}
	}

	/** A text parameter, null when absent, blank, "不限", "0" or "-1". */
	static String opt(Request req, String name) {
		String v = req.get(name, null);
		if (v == null || v.equals("不限") || v.equals("0") || v.equals("-1"))
			return null;
		return v;
	}

	/** All matching cars, newest published first. */
	static List<Store.CarSource> search(Store st, Filter f) {
		List<Store.CarSource> l = new ArrayList<>();
		for (Store.CarSource c : st.cars.values())
			if (f.matches(st, c))
				l.add(c);
		l.sort(NEWEST);
		return l;
	}

	static final Comparator<Store.CarSource> NEWEST = (a, b) -> {
		int r = Long.compare(b.publishedMs, a.publishedMs);
		return r != 0 ? r : a.CarId.compareTo(b.CarId);
	};

	/** A car as the app's TcCar reads it; Collect for the member (null = not logged in). */
	public static JsonObject carJson(Store st, Store.CarSource c, String memberId) {
		Store.Brand b = st.brand(c.BrandId);
		Store.Series s = st.series(c.SeriesKey);
		Store.Model m = st.model(c.ModelId);
		String title = (b == null ? "" : b.Name) + (s == null ? "" : s.Value) + (m == null ? "" : " " + m.Name);
		JsonObject o = new JsonObject();
		o.addProperty("CarId", c.CarId);
		o.addProperty("LinkMan", c.LinkMan);
		o.addProperty("PublishTile", st.displayTime(c.publishedMs));
		o.addProperty("CarTitle", title);
		o.addProperty("SubTitle", (c.LicenceMonth == null ? "" : c.LicenceMonth.substring(0, 4) + "年上牌 | ")
				+ Store.num(c.Mileage) + "万公里 | " + Store.num(c.Price) + "万 | " + st.cityName(c.CityId));
		o.addProperty("Thumbnail", c.Photos > 0 ? Photos.carPhoto(c.CarId, 1) : "");
		o.addProperty("Collect", st.isTraced(memberId, c.CarId) ? 1 : 0);
		o.addProperty("PublishTime", String.valueOf(c.publishedMs));
		o.addProperty("CarSourceType", c.CarSourceType);
		o.addProperty("Mobile", c.ContractType == 1 ? c.Mobile : Photos.phoneImage(c.CarId));
		o.addProperty("Description", c.Description == null ? "" : c.Description);
		o.addProperty("ContractType", c.ContractType);
		double y = st.ageYears(c);
		o.addProperty("Age", y < 1 ? "不足1年" : String.valueOf((int) Math.floor(y)));
		o.addProperty("OnLicenceTime", c.licenceMs > 0 ? String.valueOf(c.licenceMs) : "");
		o.addProperty("CarDealerName", c.CarDealerName == null ? "" : c.CarDealerName);
		o.addProperty("Mileage", Store.num(c.Mileage));
		o.addProperty("Price", Store.num(c.Price));
		JsonArray pics = new JsonArray();
		for (int i = 1; i <= c.Photos; i++)
			pics.add(Photos.carPhoto(c.CarId, i));
		o.add("CarPics", pics);
		return o;
	}

	static JsonArray carsJson(Store st, List<Store.CarSource> cars, String memberId) {
		JsonArray a = new JsonArray();
		for (Store.CarSource c : cars)
			a.add(carJson(st, c, memberId));
		return a;
	}

	/** CarSource: cityId, pageindex, pagesize, memberId, carSourceType, MBrandId, SeriadId, Level, Price, Age, mileage. */
	static Reply carSource(Request req) {
		Store st = req.store();
		Filter f = new Filter();
		f.cityId = opt(req, "cityId");
		f.type = req.getInt("carSourceType", 0);
		f.brandId = opt(req, "MBrandId");
		f.seriesKey = opt(req, "SeriadId");
		f.level = opt(req, "Level");
		f.price = req.getInt("Price", 0);
		f.age = req.getInt("Age", 0);
		f.mileage = req.getInt("mileage", 0);
		List<Store.CarSource> all = search(st, f);
		return Reply.list(carsJson(st, Paging.page(all, req), req.get("memberId", null)), all.size());
	}

	/** CarSourceItem: Carid, carSourceType, memberId ("0" when logged out). */
	static Reply carSourceItem(Request req) {
		Store st = req.store();
		Store.CarSource c = st.car(req.get("Carid"));
		if (c == null)
			return Reply.fail("该车源不存在");
		String member = req.get("memberId", null);
		List<Store.CarSource> serial = new ArrayList<>(), price = new ArrayList<>();
		int band = priceBand(c.Price);
		for (Store.CarSource o : st.cars.values()) {
			if (o == c)
				continue;
			if (o.SeriesKey.equals(c.SeriesKey))
				serial.add(o);
			if (priceBand(o.Price) == band)
				price.add(o);
		}
		Comparator<Store.CarSource> near = (a, b) -> {
			int r = Boolean.compare(!a.CityId.equals(c.CityId), !b.CityId.equals(c.CityId));
			return r != 0 ? r : NEWEST.compare(a, b);
		};
		serial.sort(near);
		price.sort(near);
		JsonObject o = new JsonObject();
		o.add("CarSourceItem", carJson(st, c, member));
		o.add("AsSerialCars", carsJson(st, serial.subList(0, Math.min(5, serial.size())), member));
		o.add("AsPriceCars", carsJson(st, price.subList(0, Math.min(5, price.size())), member));
		return Reply.okWith(o);
	}

	/** The index of the app's price band (1..10) a price falls in. */
	static int priceBand(double p) {
		for (int i = 1; i < PRICE_BANDS.length; i++)
			if (p >= PRICE_BANDS[i][0] && p < PRICE_BANDS[i][1])
				return i;
		return 0;
	}

	/** AddTrace: Carid, EvuId, type (1 add, 2 remove); repeats succeed. */
	static Reply addTrace(Request req) {
		Store st = req.store();
		Store.Member m = st.member(req.get("EvuId"));
		if (m == null)
			return Reply.fail("请先登录");
		Store.CarSource c = st.car(req.get("Carid"));
		if (c == null)
			return Reply.fail("该车源不存在");
		int type = req.getInt("type", 1);
		if (type == 1)
			st.addTrace(m.EuId, c.CarId);
		else if (type == 2)
			st.removeTrace(m.EuId, c.CarId);
		else
			return Reply.fail("操作类型错误");
		return Reply.ok();
	}

	/** CityInfo: provinceId -> {"Success":true,"Result":[{"Id","Name"}...]}. */
	static Reply cityInfo(Request req) {
		Store st = req.store();
		String pid = req.get("provinceId", "");
		JsonArray a = new JsonArray();
		for (Store.Province p : st.provinces)
			if (p.Id.equals(pid))
				for (Store.City c : p.Cities) {
					JsonObject o = new JsonObject();
					o.addProperty("Id", c.Id);
					o.addProperty("Name", c.Name);
					a.add(o);
				}
		return Reply.ok("Result", a);
	}

	/** BrandInfo: brandId (also MBrandId, bid, Id) -> {"Success":true,"Result":[{"BrandId","BrandName","SeriesItems":[{"Key","Value"}]}]};
	 *  without a brand id, every brand. */
	static Reply brandInfo(Request req) {
		Store st = req.store();
		String id = req.get("brandId", null);
		JsonArray a = new JsonArray();
		for (Store.Brand b : st.brands) {
			if (id != null && !b.Id.equals(id))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("BrandId", b.Id);
			o.addProperty("BrandName", b.Name);
			JsonArray items = new JsonArray();
			for (Store.Series s : b.Series) {
				JsonObject i = new JsonObject();
				i.addProperty("Key", s.Key);
				i.addProperty("Value", s.Value);
				items.add(i);
			}
			o.add("SeriesItems", items);
			a.add(o);
		}
		if (id != null && a.size() == 0)
			return Reply.fail("该品牌不存在");
		return Reply.ok("Result", a);
	}
}
