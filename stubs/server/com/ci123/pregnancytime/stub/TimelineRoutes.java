/*
 * Part of the server stand-in (see StubServer): babies and their timeline.
 * Table "babies": id, name, birthday (yyyy-MM-dd), sex ("1" boy, "2" girl), avatar (URL or ""),
 * type ("0" custom background at back_pic, "1".."5" built-in), back_pic, host_user_id (the creator's user id),
 * invite_id (the baby's invitation code, digits).
 * Table "relations" (who belongs to which baby): id, baby_id, user_id, relate_id (the relation's number in the
 * app's RelationList, "0" none), relate_name, permissions ("3" the host, who may edit the baby, "1" others),
 * time (joined, yyyy-MM-dd HH:mm:ss), nickname (what the member calls themself). users.hasbaby is the user's current baby.
 * Timeline entries (table "entries", written by AlbumRoutes) are read here newest first, 20 a page; an entry's
 * paging cursor "showtime" is its time as digits plus its zero-padded id, so entries of the same second keep their order.
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class TimelineRoutes {

	static final int PAGE = 20;

	static void register(final StubServer s) {
		// A user leaves a baby (or removes it from their list): their relation to it goes.
		s.route("baby_del.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				for (JSONObject r : s.where("relations", "baby_id", req.get("baby_id"))) {
					if (r.getString("user_id").equals(req.get("user_id"))) {
						s.delete("relations", r);
					}
				}
				JSONObject user = s.find("users", "id", req.get("user_id"));
				if (user != null && user.getString("hasbaby").equals(req.get("baby_id"))) {
					user.put("hasbaby", "0");
				}
				return StubServer.ok();
			}
		});
		s.route("get_baby_info.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String userId = req.get("user_id");
				if (s.find("users", "id", userId) == null) {
					return StubServer.fail("no user");
				}
				JSONObject rel = relation(s, req.get("baby_id"), userId);
				String other = "0";
				if (rel == null) {
					// not (or no longer) one of the user's babies: answer with their first baby, if any
					other = "1";
					List<JSONObject> rels = s.where("relations", "user_id", userId);
					if (rels.isEmpty()) {
						setCurrent(s, userId, "0");
						return StubServer.ok().put("other", other).put("data", new JSONObject().put("id", "0"));
					}
					rel = rels.get(0);
				}
				JSONObject baby = s.find("babies", "id", rel.getString("baby_id"));
				setCurrent(s, userId, baby.getString("id"));
				List<JSONObject> members = s.where("relations", "baby_id", baby.getString("id"));
				String who = "";
				if (find(members, "relate_id", "2") == null) {
					who = "妈妈";
				} else if (find(members, "relate_id", "1") == null) {
					who = "爸爸";
				}
				JSONObject data = new JSONObject();
				data.put("id", baby.getString("id"));
				data.put("name", baby.getString("name"));
				data.put("birthday", baby.getString("birthday"));
				data.put("avatar", baby.getString("avatar"));
				data.put("view_date", age(baby.getString("birthday"), LocalDate.now())[1]);
				data.put("sex", baby.getString("sex"));
				data.put("parters_num", String.valueOf(members.size()));
				data.put("permissions", rel.getString("permissions"));
				data.put("caninvite", "3".equals(rel.getString("permissions")) ? "1" : "0");
				data.put("caninvite_who", new JSONObject().put("name", who));
				data.put("invite_id", baby.getString("invite_id"));
				data.put("relate_id", rel.getString("relate_id"));
				data.put("host_user_id", baby.getString("host_user_id"));
				data.put("type", baby.getString("type"));
				data.put("back_pic", baby.getString("back_pic"));
				data.put("comment", page(s, baby, ""));
				return StubServer.ok().put("other", other).put("data", data);
			}
		});
		s.route("more_baby_info.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject rel = relation(s, req.get("baby_id"), req.get("user_id"));
				if (rel == null || req.get("last_id").length() == 0) {
					return StubServer.fail("no baby");
				}
				JSONObject baby = s.find("babies", "id", rel.getString("baby_id"));
				return StubServer.ok().put("data", new JSONObject().put("comment", page(s, baby, req.get("last_id"))));
			}
		});
		s.route("baby_list.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String userId = req.get("user_id");
				JSONArray list = new JSONArray();
				for (JSONObject r : s.where("relations", "user_id", userId)) {
					JSONObject baby = s.find("babies", "id", r.getString("baby_id"));
					JSONObject o = new JSONObject();
					o.put("baby_id", baby.getString("id"));
					o.put("nickname", baby.getString("name"));
					o.put("avatar", baby.getString("avatar"));
					o.put("sex", baby.getString("sex"));
					o.put("is_create", userId.equals(baby.getString("host_user_id")) ? "1" : "0");
					o.put("view_date", age(baby.getString("birthday"), LocalDate.now())[1]);
					o.put("time_line", String.valueOf(s.where("entries", "baby_id", baby.getString("id")).size()));
					list.put(o);
				}
				return StubServer.ok().put("data", list);
			}
		});
		s.route("baby_add.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				if (s.find("users", "id", req.get("user_id")) == null || req.get("nickname").trim().length() == 0
						|| !isDate(req.get("birthday")) || req.get("relation").length() == 0) {
					return StubServer.fail("宝宝信息不全");
				}
				JSONObject baby = addBaby(s, req.get("user_id"), req.get("nickname"), req.get("birthday"), req.get("sex"),
						req.get("relation"), req.get("name"), req.get("nick"));
				byte[] pic = req.files.get("pic0");
				if (pic != null) {
					baby.put("avatar", s.storeFile(pic, ".jpg"));
				}
				return StubServer.ok().put("baby_id", baby.getString("id")).put("invite_id", baby.getString("invite_id"));
			}
		});
		s.route("baby_change.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject baby = s.find("babies", "id", req.get("baby_id"));
				if (baby == null || req.get("nickname").trim().length() == 0 || !isDate(req.get("birthday"))) {
					return StubServer.fail("修改失败");
				}
				baby.put("name", req.get("nickname"));
				baby.put("birthday", req.get("birthday"));
				baby.put("sex", sex(req.get("sex")));
				byte[] pic = req.files.get("pic0");
				if (pic != null) {
					baby.put("avatar", s.storeFile(pic, ".jpg"));
				}
				return StubServer.ok().put("avatar", baby.getString("avatar"))
						.put("view_date", age(baby.getString("birthday"), LocalDate.now())[1]);
			}
		});
		s.route("back_change.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject baby = s.find("babies", "id", req.get("baby_id"));
				String type = req.get("type");
				byte[] pic = req.files.get("pic0");
				if (baby == null || !type.matches("[0-5]") || ("0".equals(type) && pic == null)) {
					return StubServer.fail("更改失败");
				}
				if (pic != null) {
					baby.put("back_pic", s.storeFile(pic, ".jpg"));
				}
				baby.put("type", type);
				return StubServer.ok();
			}
		});
	}

	/** Creates a baby with the user as its host (permission 3) and makes it their current baby. */
	static JSONObject addBaby(StubServer s, String userId, String name, String birthday, String sex,
			String relateId, String relateName, String nick) throws JSONException {
		JSONObject baby = new JSONObject();
		baby.put("id", s.newId());
		baby.put("name", name);
		baby.put("birthday", birthday);
		baby.put("sex", sex(sex));
		baby.put("avatar", "");
		baby.put("type", "1");
		baby.put("back_pic", "");
		baby.put("host_user_id", userId);
		baby.put("invite_id", String.valueOf(100000 + Integer.parseInt(baby.getString("id"))));
		s.insert("babies", baby);
		JSONObject r = new JSONObject();
		r.put("baby_id", baby.getString("id"));
		r.put("user_id", userId);
		r.put("relate_id", relateId);
		r.put("relate_name", relateName);
		r.put("nickname", nick);
		r.put("permissions", "3");
		r.put("time", StubServer.now());
		s.insert("relations", r);
		setCurrent(s, userId, baby.getString("id"));
		return baby;
	}

	/** The user's relation to the baby, or null. */
	static JSONObject relation(StubServer s, String babyId, String userId) throws JSONException {
		return find(s.where("relations", "baby_id", babyId), "user_id", userId);
	}

	private static JSONObject find(List<JSONObject> rows, String key, String value) throws JSONException {
		for (JSONObject r : rows) {
			if (value.equals(r.getString(key))) {
				return r;
			}
		}
		return null;
	}

	private static void setCurrent(StubServer s, String userId, String babyId) throws JSONException {
		JSONObject user = s.find("users", "id", userId);
		if (user != null) {
			user.put("hasbaby", babyId);
		}
	}

	/** The app sends "1" for a boy and "0" for a girl; stored as "1" / "2". */
	private static String sex(String sent) {
		return "1".equals(sent) ? "1" : "2";
	}

	private static boolean isDate(String text) {
		try {
			LocalDate.parse(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** {age_type, text}: "1" and the age on that day once born, else "0" and the week of pregnancy. */
	static String[] age(String birthday, LocalDate day) {
		LocalDate birth = LocalDate.parse(birthday);
		if (day.isBefore(birth)) {
			long d = 280 - ChronoUnit.DAYS.between(day, birth);
			return new String[] { "0", "孕" + d / 7 + "周" + d % 7 + "天" };
		}
		Period p = Period.between(birth, day);
		if (p.getYears() > 0) {
			return new String[] { "1", p.getYears() + "岁" + p.getMonths() + "个月" };
		}
		if (p.getMonths() > 0) {
			return new String[] { "1", p.getMonths() + "个月" + p.getDays() + "天" };
		}
		return new String[] { "1", p.getDays() + "天" };
	}

	private static String showtime(JSONObject entry) {
		String id = "0000000000" + entry.optString("id");
		return entry.optString("time").replaceAll("\\D", "") + id.substring(id.length() - 10);
	}

	/** The baby's entries older than the cursor ("" = from the newest), one page, as the timeline shows them. */
	private static JSONArray page(StubServer s, JSONObject baby, String lastId) throws JSONException {
		List<JSONObject> entries = new ArrayList<JSONObject>(s.where("entries", "baby_id", baby.getString("id")));
		Collections.sort(entries, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return showtime(b).compareTo(showtime(a));
			}
		});
		JSONArray out = new JSONArray();
		String before = "";
		for (JSONObject e : entries) {
			String key = showtime(e);
			String time = e.getString("time");
			if (out.length() < PAGE && (lastId.length() == 0 || key.compareTo(lastId) < 0)) {
				out.put(item(s, baby, e, key, before));
			}
			before = time;
		}
		return out;
	}

	private static JSONObject item(StubServer s, JSONObject baby, JSONObject e, String key, String before)
			throws JSONException {
		String time = e.getString("time");
		String[] age = age(baby.getString("birthday"), LocalDate.parse(time.substring(0, 10)));
		JSONObject poster = s.find("users", "id", e.getString("user_id"));
		JSONObject rel = relation(s, baby.getString("id"), e.getString("user_id"));
		JSONArray pics = e.optJSONArray("pics") == null ? new JSONArray() : e.getJSONArray("pics");
		JSONArray shown = new JSONArray();
		for (int i = 0; i < pics.length() && i < 2; i++) {
			shown.put(new JSONObject().put("url", pics.getString(i)));
		}
		List<JSONObject> comments = s.where("comments", "entry_id", e.getString("id"));
		JSONArray reply = new JSONArray();
		for (int i = 0; i < comments.size() && i < 3; i++) {
			JSONObject c = comments.get(i);
			JSONObject cr = relation(s, baby.getString("id"), c.getString("user_id"));
			reply.put(new JSONObject().put("relation", cr == null ? "" : cr.getString("relate_name"))
					.put("user_id", c.getString("user_id")).put("content", c.getString("content")));
		}
		JSONObject o = new JSONObject();
		o.put("id", e.getString("id"));
		o.put("issamemonth", before.startsWith(time.substring(0, 7)) ? "1" : "0");
		o.put("issameday", before.startsWith(time.substring(0, 10)) ? "1" : "0");
		o.put("view_date", age[1]);
		o.put("view_dated", time.substring(0, 10));
		o.put("age_type", age[0]);
		o.put("content", e.optString("content"));
		o.put("relate", rel == null ? "" : rel.getString("relate_name"));
		o.put("dated", time.substring(11, 16));
		o.put("reply_num", String.valueOf(comments.size()));
		o.put("pic_num", String.valueOf(pics.length()));
		o.put("user_id", e.getString("user_id"));
		o.put("auto_post", e.optString("auto_post", "0"));
		o.put("userinfo", new JSONObject().put("sex", poster == null ? "2" : poster.getString("sex")));
		o.put("pics", shown);
		o.put("reply", reply);
		o.put("showtime", key);
		return o;
	}
}
