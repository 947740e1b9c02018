// Stands in for the back-end's database: the in-memory state of the replacement server, loaded from seed.json
// (provinces and cities, brands/series/models with prices, members, car sources, intent lists, custom conditions,
// SMS codes; the raw seed for the other sections: access standards, seek/sale posts, the newest app version).
package com.cyderix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** All state of one server instance. Endpoints run one at a time under the store's lock. */
public final class Store {

	public static final long HOUR = 3600_000L;
	public static final long DAY = 24 * HOUR;

	// ---- seed rows (field names as in seed.json) ----
	public static final class City {
		public String Id, Name;
		public transient String ProvinceId;
	}

	public static final class Province {
		public String Id, Name;
		public List<City> Cities = new ArrayList<>();
	}

	public static final class Model {
		public String Id, Name, YearType;
		public double NewPrice, DealerPrice; // 万元
		public transient String SeriesKey, BrandId;
	}

	public static final class Series {
		public String Key, Value, Level;
		public List<Model> Models = new ArrayList<>();
		public transient String BrandId;
	}

	public static final class Brand {
		public String Id, Name, GroupName;
		public List<Series> Series = new ArrayList<>();
	}

	public static final class Member {
		public String EuId, UserName, Mobile, Password, EuName, EvId, EvName;
	}

	public static final class CarSource {
		public String CarId;
		public int CarSourceType; // 1 personal, 2 business
		public String CityId, BrandId, SeriesKey, ModelId;
		public double Price; // 万元
		public double Mileage; // 万公里
		public int LicenceMonthsAgo; // seed only: first registration, months before the server start
		public transient String LicenceMonth; // yyyy-MM
		public String LinkMan, Mobile, CarDealerName, Description;
		public int ContractType;
		public int Photos; // number of generated photos
		public double HoursAgo; // seed only: publish time relative to the server start
		public transient long publishedMs;
		public transient long licenceMs;
	}

	/** A custom condition (定制条件). Price/Age/Driving are indices into the app's TcConstant lists, 0 = any. */
	public static final class Condition {
		public String EvNId, userid, cityId, MBrandId, SeriadId, Level;
		public int Price, Age, Driving;
		public double CreatedDaysAgo; // seed only
		public transient long createdMs, validUntilMs;
	}

	/** An SMS code sent by ResetPassword. */
	public static final class SmsCode {
		public String mobile, code;
		public long sentMs, verifiedUntilMs;
	}

	// ---- state ----
	public final JsonObject seed;
	public final long startMs = System.currentTimeMillis();
	public final List<Province> provinces = new ArrayList<>();
	public final Map<String, City> cities = new LinkedHashMap<>();
	public final List<Brand> brands = new ArrayList<>();
	public final Map<String, Series> series = new LinkedHashMap<>();
	public final Map<String, Model> models = new LinkedHashMap<>();
	public final List<Member> members = new ArrayList<>();
	/** Car sources by CarId, in seed order. */
	public final Map<String, CarSource> cars = new LinkedHashMap<>();
	/** Intent lists (AddTrace): member EuId -> (CarId -> time added), in insertion order. */
	public final Map<String, LinkedHashMap<String, Long>> traces = new LinkedHashMap<>();
	/** Custom conditions in creation order. */
	public final List<Condition> conditions = new ArrayList<>();
	/** SMS codes by mobile. */
	public final Map<String, SmsCode> smsCodes = new LinkedHashMap<>();
	private int nextConditionId = 9100;
	private final Map<String, Object> ext = new ConcurrentHashMap<>();

	Store(JsonObject seed) {
		this.seed = seed;
		for (JsonElement e : arr("provinces")) {
			Province p = Reply.GSON.fromJson(e, Province.class);
			for (City c : p.Cities) {
				c.ProvinceId = p.Id;
				cities.put(c.Id, c);
			}
			provinces.add(p);
		}
		for (JsonElement e : arr("brands")) {
			Brand b = Reply.GSON.fromJson(e, Brand.class);
			for (Series s : b.Series) {
				s.BrandId = b.Id;
				series.put(s.Key, s);
				for (Model m : s.Models) {
					m.SeriesKey = s.Key;
					m.BrandId = b.Id;
					models.put(m.Id, m);
				}
			}
			brands.add(b);
		}
		for (JsonElement e : arr("members"))
			members.add(Reply.GSON.fromJson(e, Member.class));
		for (JsonElement e : arr("carSources")) {
			CarSource c = Reply.GSON.fromJson(e, CarSource.class);
			c.publishedMs = startMs - (long) (c.HoursAgo * HOUR);
			c.licenceMs = monthsAgoMs(c.LicenceMonthsAgo);
			c.LicenceMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(c.licenceMs);
			cars.put(c.CarId, c);
		}
		for (JsonElement e : arr("traces")) {
			JsonObject t = e.getAsJsonObject();
			addTrace(t.get("EuId").getAsString(), t.get("CarId").getAsString());
		}
		for (JsonElement e : arr("conditions")) {
			Condition c = Reply.GSON.fromJson(e, Condition.class);
			c.createdMs = startMs - (long) (c.CreatedDaysAgo * DAY);
			c.validUntilMs = c.createdMs + 7 * DAY;
			conditions.add(c);
			try {
				nextConditionId = Math.max(nextConditionId, Integer.parseInt(c.EvNId) + 1);
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/** A top-level array of the seed (empty when absent). */
	public JsonArray arr(String key) {
		JsonElement e = seed.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** A top-level object of the seed (null when absent). */
	public JsonObject obj(String key) {
		JsonElement e = seed.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/** Per-server state of other endpoint files: created once by the supplier, kept under the key. */
	@SuppressWarnings("unchecked")
	public <T> T ext(String key, Supplier<T> create) {
		return (T) ext.computeIfAbsent(key, k -> create.get());
	}

	public long now() {
		return System.currentTimeMillis();
	}

	// ---- look-ups ----
	public City city(String id) { return id == null ? null : cities.get(id.trim()); }

	public String cityName(String id) {
		City c = city(id);
		return c == null ? "" : c.Name;
	}

	public Brand brand(String id) {
		if (id == null)
			return null;
		for (Brand b : brands)
			if (b.Id.equals(id.trim()))
				return b;
		return null;
	}

	public Series series(String key) { return key == null ? null : series.get(key.trim()); }

	public Model model(String id) { return id == null ? null : models.get(id.trim()); }

	public Member member(String euId) {
		if (euId == null)
			return null;
		for (Member m : members)
			if (m.EuId.equals(euId.trim()))
				return m;
		return null;
	}

	/** The member whose user name or mobile is the given login name. */
	public Member memberByLogin(String login) {
		if (login == null)
			return null;
		String l = login.trim();
		for (Member m : members)
			if (l.equals(m.UserName) || l.equals(m.Mobile))
				return m;
		return null;
	}

	public Member memberByMobile(String mobile) {
		if (mobile == null)
			return null;
		for (Member m : members)
			if (mobile.trim().equals(m.Mobile))
				return m;
		return null;
	}

	public CarSource car(String id) { return id == null ? null : cars.get(id.trim()); }

	// ---- intent list ----
	public void addTrace(String euId, String carId) {
		LinkedHashMap<String, Long> t = traces.computeIfAbsent(euId, k -> new LinkedHashMap<>());
		if (!t.containsKey(carId))
			t.put(carId, now());
	}

	public void removeTrace(String euId, String carId) {
		LinkedHashMap<String, Long> t = traces.get(euId);
		if (t != null)
			t.remove(carId);
	}

	public boolean isTraced(String euId, String carId) {
		if (euId == null)
			return false;
		LinkedHashMap<String, Long> t = traces.get(euId.trim());
		return t != null && t.containsKey(carId);
	}

	/** The member's collected car ids, newest added first. */
	public List<String> traceIds(String euId) {
		LinkedHashMap<String, Long> t = euId == null ? null : traces.get(euId.trim());
		List<String> ids = t == null ? new ArrayList<>() : new ArrayList<>(t.keySet());
		Collections.reverse(ids);
		return ids;
	}

	// ---- conditions ----
	public String newConditionId() {
		return String.valueOf(nextConditionId++);
	}

	public Condition condition(String evnId) {
		if (evnId == null)
			return null;
		for (Condition c : conditions)
			if (c.EvNId.equals(evnId.trim()))
				return c;
		return null;
	}

	public List<Condition> conditionsOf(String userid) {
		List<Condition> l = new ArrayList<>();
		for (Condition c : conditions)
			if (c.userid.equals(userid))
				l.add(c);
		return l;
	}

	// ---- helpers ----
	/** "yyyy-MM" or "yyyy-MM-dd" to epoch ms (local time), 0 when unreadable. */
	public static long monthMs(String s) {
		if (s == null || s.isEmpty())
			return 0;
		try {
			String f = s.length() > 7 ? "yyyy-MM-dd" : "yyyy-MM";
			return new SimpleDateFormat(f, Locale.US).parse(s).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** The first day of the month that many months before the server start (local midnight). */
	public long monthsAgoMs(int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startMs);
		c.add(Calendar.MONTH, -months);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Whole years between the licence date and now (fraction kept). */
	public double ageYears(CarSource c) {
		if (c.licenceMs <= 0)
			return 0;
		return (now() - c.licenceMs) / (365.25 * DAY);
	}

	/** A display time as the app shows PublishTile: 刚刚 / N分钟前 / N小时前 / N天前 / yyyy-MM-dd. */
	public String displayTime(long ms) {
		long d = now() - ms;
		if (d < 60_000L)
			return "刚刚";
		if (d < HOUR)
			return (d / 60_000L) + "分钟前";
		if (d < DAY)
			return (d / HOUR) + "小时前";
		if (d < 30 * DAY)
			return (d / DAY) + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ms);
	}

	public static String dateTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(ms);
	}

	/** A number in the app's text form: 8.0 -> "8", 8.5 -> "8.5". */
	public static String num(double d) {
		if (d == Math.rint(d))
			return String.valueOf((long) d);
		return String.valueOf(Math.round(d * 100) / 100.0);
	}

	// ---- loading ----
	/** Loads the seed: stubs/server/seed.json in the working folder, the project's root where the build and the
	 *  start command run. */
	public static Store load() {
		return new Store(loadSeed());
	}

	static JsonObject loadSeed() {
		try {
			return readFile(new File(System.getProperty("user.dir"), "stubs/server/seed.json"));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read seed.json", e);
		}
	}

	private static JsonObject readFile(File f) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
