// Stands in for the back-end's account actions: /api/signin (the password arrives DES/CBC-encrypted and
// Base64-encoded as the app's DES class makes it), /api/ResetPassword (send a code, check it, set the new
// password) with an SMS gateway stand-in that keeps the code and prints it to the log, and /stub/update
// (the newest app version, read by the update SDK stand-in).
package com.cyderix.stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Log in, reset a password, newest version. */
public final class AccountEndpoints {
	private AccountEndpoints() {}

	/** The key and iv of the app's DES class. */
	static final byte[] DES_KEY = "CHANGEME".getBytes(StandardCharsets.US_ASCII);
	static final byte[] DES_IV = {(byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, (byte) 0x90, (byte) 0xAB,
			(byte) 0xCD, (byte) 0xEF};
	/** How long an SMS code and a checked mobile stay good. */
	static final long CODE_LIFE = 10 * 60_000L;
	private static final Random RANDOM = new Random();

	public static void register(ShouServer s) {
		s.register("/api/signin", AccountEndpoints::signin);
		s.register("/api/ResetPassword", AccountEndpoints::resetPassword);
		s.registerOpen("/stub/update", AccountEndpoints::update);
	}

	/** The password text the app sent: Base64, then DES/CBC/PKCS5Padding (or plain Base64 when the app's DES failed). */
	static String decryptPassword(String sent) {
		if (sent == null)
			return null;
		byte[] raw;
		try {
			// a '+' that reached us unencoded decodes to ' '
			raw = Base64.getMimeDecoder().decode(sent.trim().replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return null;
		}
		try {
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(DES_IV));
			return new String(c.doFinal(raw), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return new String(raw, StandardCharsets.UTF_8);
		}
	}

	/** A member as TcUser reads it. */
	static JsonObject userJson(Store.Member m) {
		JsonObject u = new JsonObject();
		u.addProperty("EuId", m.EuId);
		u.addProperty("EuName", m.EuName == null ? "" : m.EuName);
		u.addProperty("EvId", m.EvId == null ? "" : m.EvId);
		u.addProperty("EvName", m.EvName == null ? "" : m.EvName);
		return u;
	}

	/** signin: username, password -> {"Success":true,"Message":"","Result":TcUser}. */
	static Reply signin(Request req) {
		Store st = req.store();
		String user = req.get("username", null);
		String pwd = decryptPassword(req.get("password"));
		if (user == null || pwd == null || pwd.isEmpty())
			return Reply.fail("请输入用户名和密码");
		Store.Member m = st.memberByLogin(user);
		if (m == null || !pwd.equals(m.Password))
			return Reply.fail("用户名或密码错误");
		return Reply.ok("Result", userJson(m));
	}

	/** ResetPassword: (a) mobile -> send a code; (b) mobile+checkcode -> check it; (c) mobile+password -> set it
	 *  (only after (b) succeeded for that mobile within CODE_LIFE). */
	static Reply resetPassword(Request req) {
		Store st = req.store();
		String mobile = req.get("mobile", null);
		if (mobile == null)
			return Reply.fail("请输入手机号");
		Store.Member m = st.memberByMobile(mobile);
		if (m == null)
			return Reply.fail("该手机号未注册");
		long now = st.now();
		Store.SmsCode sms = st.smsCodes.get(mobile);
		if (req.has("checkcode")) {
			if (sms == null || sms.code == null || now - sms.sentMs > CODE_LIFE || !sms.code.equals(req.get("checkcode", "")))
				return Reply.fail("验证码错误");
			sms.verifiedUntilMs = now + CODE_LIFE;
			sms.code = null;
			return Reply.ok();
		}
		if (req.has("password")) {
			if (sms == null || sms.verifiedUntilMs < now)
				return Reply.fail("请先验证手机号");
			m.Password = req.get("password");
			st.smsCodes.remove(mobile);
			ShouServer.log("password of " + mobile + " reset");
			return Reply.ok("密码重置成功");
		}
		Store.SmsCode s = new Store.SmsCode();
		s.mobile = mobile;
		s.code = String.format("%06d", RANDOM.nextInt(1_000_000));
		s.sentMs = now;
		st.smsCodes.put(mobile, s);
		ShouServer.log("[SMS stand-in] to " + mobile + ": 您的验证码是 " + s.code + "，10分钟内有效。");
		return Reply.ok("验证码已发送");
	}

	/** /stub/update (no sign): the newest version from the seed. */
	static Reply update(Request req) {
		JsonObject v = req.store().obj("appVersion");
		return Reply.okWith(v == null ? new JsonObject() : v.deepCopy());
	}
}
