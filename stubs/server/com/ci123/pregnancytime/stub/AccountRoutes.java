/*
 * Part of the server stand-in (see StubServer): accounts. Quick login by device id, the QQ sign-in
 * stand-in (a plain page that leads to getu.php?id=<mama_id>, the address the app watches for), and
 * the user's info. Table "users": id (= mama_id, the app's qq_uid), uid (the app's uid), mobile_id, qq,
 * bind, nickname, avatar, sex, birthday, province, city, hasbaby (the current baby, "0" for none).
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONException;
import org.json.JSONObject;

class AccountRoutes {

	static final String LATEST_VERSION = "3.2.1";

	static void register(final StubServer s) {
		s.route("visit_login.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String device = req.get("mobile_id");
				if (device.length() < 3) {
					return StubServer.fail("no device");
				}
				JSONObject user = s.find("users", "mobile_id", device);
				if (user == null) {
					user = newUser(s, device, "");
				}
				return userInfo(s, user);
			}
		});
		s.route("login_time.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String qq = req.get("qq").length() > 0 ? req.get("qq") : "qq_demo";
				JSONObject user = s.find("users", "qq", qq);
				if (user == null) {
					user = newUser(s, "", qq);
				}
				return loginPage(user);
			}
		});
		s.route("login_time_bind.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("uid"));
				if (user == null) {
					return "<html><body>用户不存在</body></html>";
				}
				user.put("qq", req.get("qq").length() > 0 ? req.get("qq") : "qq_" + user.getString("uid"));
				user.put("bind", "1");
				return loginPage(user);
			}
		});
		s.route("get_user_info.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "id", req.get("user_id"));
				return user == null ? StubServer.fail("no user") : userInfo(s, user);
			}
		});
	}

	/** A new user; a QQ sign-in is bound at once. */
	static JSONObject newUser(StubServer s, String device, String qq) throws JSONException {
		JSONObject user = new JSONObject();
		user.put("uid", s.newId());
		user.put("mobile_id", device);
		user.put("qq", qq);
		user.put("bind", qq.length() > 0 ? "1" : "0");
		user.put("nickname", "用户" + user.getString("uid"));
		user.put("avatar", "");
		user.put("sex", "2");
		user.put("birthday", "");
		user.put("province", "");
		user.put("city", "");
		user.put("hasbaby", "0");
		return s.insert("users", user);
	}

	/** The sign-in stand-in's page: it leads to getu.php?id=<mama_id> with the id as the last parameter. */
	private static String loginPage(JSONObject user) throws JSONException {
		String next = "http://login.example/yunqi/connect/oauth/getu.php?id=" + user.getString("id");
		return "<html><body><a id=\"next\" href=\"" + next + "\">QQ授权登录</a></body></html>";
	}

	/** Everything the app reads of a user, computed from what is stored. */
	static JSONObject userInfo(StubServer s, JSONObject user) throws JSONException {
		String id = user.getString("id");
		JSONObject o = new JSONObject();
		o.put("ret", "1");
		o.put("mama_id", id);
		o.put("uid", user.getString("uid"));
		o.put("login", "1");
		o.put("bind", user.getString("bind"));
		o.put("hasbaby", user.getString("hasbaby"));
		o.put("nickname", user.getString("nickname"));
		o.put("avatar", user.getString("avatar"));
		o.put("sex", user.getString("sex"));
		o.put("birthday", user.getString("birthday"));
		o.put("province", user.getString("province"));
		o.put("city", user.getString("city"));
		o.put("post_num", String.valueOf(s.where("posts", "user_id", id).size()));
		o.put("reply_num", String.valueOf(s.where("replies", "user_id", id).size()));
		o.put("collect_num", String.valueOf(s.where("collects", "user_id", id).size()));
		o.put("latest_version", LATEST_VERSION);
		o.put("down_url", "http://download.example/yunqi/m/time_down.php");
		o.put("view_date", "");
		o.put("age_type", "");
		o.put("num", String.valueOf(s.where("relations", "user_id", id).size()));
		return o;
	}
}
