// Stands in for the back-end's publishing of buy/sell board posts: the per-member limit check
// (ValidateBuyAndSellCount), urgent-buy posts (AddBuyItem) and urgent-sale posts with their photos (AddSaleItem,
// multipart; every carImages part is kept and served back by URL).
package com.cyderix.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Publishing endpoints; the posts live in {@link BoardEndpoints.State}. */
public final class PublishEndpoints {
	private PublishEndpoints() {}

	/** Current (not deleted, not expired) posts of one type a member may have at once. */
	static final int LIMIT = 10;

	public static void register(ShouServer s) {
		s.register("/api/ValidateBuyAndSellCount", PublishEndpoints::validate);
		s.register("/api/AddBuyItem", req -> add(req, 1));
		s.register("/api/AddSaleItem", req -> add(req, 2));
	}

	/** Why the member may not publish a post of the type now, or null. */
	static String refusal(Store st, BoardEndpoints.State bs, Store.Member m, int type) {
		if (m == null)
			return "请先登录";
		if (type != 1 && type != 2)
			return "发布类型错误";
		int n = 0;
		for (BoardEndpoints.Post p : bs.posts.values())
			if (p.type == type && !p.deleted && !p.expired(st) && p.euId.equals(m.EuId))
				n++;
		if (n >= LIMIT)
			return "您已有" + n + "条有效" + (type == 1 ? "急求" : "急售") + "信息，最多可同时发布" + LIMIT + "条";
		return null;
	}

	/** ValidateBuyAndSellCount: Memberid, type. */
	static Reply validate(Request req) {
		Store st = req.store();
		String why = refusal(st, BoardEndpoints.state(req), st.member(req.get("Memberid")), req.getInt("type", 0));
		return why == null ? Reply.ok() : Reply.fail(why);
	}

	/** AddBuyItem / AddSaleItem (POST body): memberId, mBrandId, seriesId, carTypeId, linkMan, mobile, postArea,
	 *  description; sale also mileage (万公里), OnLicenceTime (yyyy-MM or 未上牌), price (万), carLocus, carImages. */
	static Reply add(Request req, int type) {
		Store st = req.store();
		BoardEndpoints.State bs = BoardEndpoints.state(req);
		Store.Member m = st.member(req.get("memberId"));
		String why = refusal(st, bs, m, type);
		if (why != null)
			return Reply.fail(why);
		BoardEndpoints.Post p = new BoardEndpoints.Post();
		Store.Brand b = st.brand(req.get("mBrandId"));
		Store.Series s = st.series(req.get("seriesId"));
		String modelId = req.get("carTypeId", "0");
		Store.Model model = st.model(modelId);
		if (b == null)
			return Reply.fail("请选择车辆品牌");
		if (s == null || !s.BrandId.equals(b.Id))
			return Reply.fail("请选择车辆车系");
		if (type == 2 || !modelId.equals("0")) {
			if (model == null || !model.SeriesKey.equals(s.Key))
				return Reply.fail("请选择车辆车型");
			p.car.ModelId = model.Id;
		}
		p.car.BrandId = b.Id;
		p.car.SeriesKey = s.Key;
		p.linkman = req.get("linkMan", "");
		p.mobile = req.get("mobile", "");
		if (p.linkman.isEmpty() || p.mobile.isEmpty())
			return Reply.fail("联系人和手机号不能为空");
		List<String> cities = new ArrayList<>();
		for (String c : Arrays.asList(req.get("postArea", "").split(",")))
			if (!c.trim().isEmpty() && !cities.contains(c.trim()))
				cities.add(c.trim());
		if (cities.isEmpty() || cities.size() > 3)
			return Reply.fail("请选择1到3个投放区域");
		for (String c : cities)
			if (st.city(c) == null)
				return Reply.fail("投放区域有误");
		p.cityIds = cities;
		p.description = req.get("description", "");
		if (type == 2) {
			String bad = saleDetails(st, req, p.car);
			if (bad != null)
				return Reply.fail(bad);
			for (Request.Part f : req.files("carImages"))
				p.images.add(req.server().photos().store(f.data, f.fileName));
		}
		p.type = type;
		p.id = type == 1 ? bs.nextBid : bs.nextSid;
		p.euId = m.EuId;
		p.car.CarId = (type == 1 ? "buy" : "sale") + p.id;
		p.car.publishedMs = st.now();
		p.expiresMs = p.car.publishedMs + BoardEndpoints.LIFE;
		bs.put(p);
		return Reply.ok("发布成功");
	}

	/** Reads and checks mileage, licence month, price and plate city into car; the reason when one is wrong. */
	static String saleDetails(Store st, Request req, Store.CarSource car) {
		try {
			car.Mileage = Double.parseDouble(req.get("mileage", ""));
		} catch (NumberFormatException e) {
			return "请填写行驶里程";
		}
		if (car.Mileage < 0 || car.Mileage > 60)
			return "请检查行驶里程是否在0-60万公里之间！";
		try {
			car.Price = Double.parseDouble(req.get("price", ""));
		} catch (NumberFormatException e) {
			return "请填写预售价格";
		}
		if (car.Price < 0.2 || car.Price > 999.99)
			return "价格区间为0.20到999.99万之间";
		String licence = req.get("OnLicenceTime", "未上牌");
		if (!licence.equals("未上牌")) {
			long ms = licence.matches("\\d{4}-\\d{2}") ? Store.monthMs(licence) : 0;
			if (ms == 0 || ms > st.now())
				return "首次上牌日期有误";
			car.LicenceMonth = licence;
			car.licenceMs = ms;
		}
		if (st.city(req.get("carLocus")) == null)
			return "车牌所在地不能为空！";
		car.CityId = req.get("carLocus").trim();
		return null;
	}
}
