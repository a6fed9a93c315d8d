/*
 * Part of the server stand-in (see StubServer): a baby's family and invitations. Uses the tables
 * "babies" and "relations" of TimelineRoutes; a relation row may also hold "visits" and "last_visit"
 * (when absent: one visit, on the day the member joined). A baby has one father (relate_id 1) and one
 * mother (2). An invitation code is the baby's invite_id, optionally prefixed with "F" (joins as father)
 * or "M" (as mother) as InviteFriends shows it; without a prefix the new member has no relation yet
 * (relate_id "0") and picks one in the app.
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class FamilyRoutes {

	/** The relations the family circle offers to invite while nobody holds them: parents and grandparents. */
	private static final int VACANT_SHOWN = 6;

	static void register(final StubServer s) {
		s.route("group.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject baby = s.find("babies", "id", req.get("baby_id"));
				if (baby == null) {
					return StubServer.fail("宝宝不存在");
				}
				JSONObject o = new JSONObject();
				JSONArray other = new JSONArray();
				List<JSONObject> rows = new ArrayList<JSONObject>(s.where("relations", "baby_id", baby.getString("id")));
				// the latest joined first
				for (int i = rows.size() - 1; i >= 0; i--) {
					JSONObject r = rows.get(i);
					String relateId = r.getString("relate_id");
					if (relateId.equals("1") && !o.has("father")) {
						o.put("father", member(s, baby, r));
					} else if (relateId.equals("2") && !o.has("mother")) {
						o.put("mother", member(s, baby, r));
					} else {
						other.put(member(s, baby, r));
					}
				}
				JSONArray last = new JSONArray();
				for (int id = 1; id <= VACANT_SHOWN; id++) {
					if (holder(s, baby.getString("id"), String.valueOf(id)) == null) {
						last.put(id);
					}
				}
				o.put("last", last);
				o.put("other", other);
				return o;
			}
		});
		s.route("invite.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String code = req.get("invite_id").trim().toUpperCase();
				String relateId = "0";
				String name = "";
				if (code.startsWith("F") || code.startsWith("M")) {
					relateId = code.startsWith("F") ? "1" : "2";
					name = code.startsWith("F") ? "爸爸" : "妈妈";
					code = code.substring(1);
				}
				JSONObject user = s.find("users", "id", req.get("user_id"));
				JSONObject baby = code.length() == 0 ? null : s.find("babies", "invite_id", code);
				if (user == null || baby == null) {
					return inviteAnswer("0", "", "邀请码无效");
				}
				String babyId = baby.getString("id");
				String userId = user.getString("id");
				if (TimelineRoutes.relation(s, babyId, userId) == null) {
					JSONObject taken = parent(s, babyId, relateId);
					if (taken != null) {
						return inviteAnswer("0", "", "宝宝已经有" + name + "了");
					}
					JSONObject r = new JSONObject();
					r.put("baby_id", babyId);
					r.put("user_id", userId);
					r.put("relate_id", relateId);
					r.put("relate_name", name);
					r.put("nickname", name);
					r.put("permissions", "1");
					r.put("time", StubServer.now());
					s.insert("relations", r);
					tellFamily(s, babyId, userId, user.getString("nickname") + "加入了" + baby.getString("name") + "的亲友团");
				}
				user.put("hasbaby", babyId);
				return inviteAnswer("1", babyId, "");
			}
		});
		s.route("relate_change.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String babyId = req.get("baby_id");
				String relateId = req.get("relate_id");
				JSONObject r = TimelineRoutes.relation(s, babyId, req.get("user_id"));
				if (r == null) {
					return changeFailed("该亲友已不在亲友团中");
				}
				if (relateId.length() == 0 || relateId.equals("0") || req.get("name").length() == 0
						|| req.get("nickname").length() == 0) {
					return changeFailed("关系、昵称不能为空！");
				}
				JSONObject taken = parent(s, babyId, relateId);
				if (taken != null && taken != r) {
					return changeFailed("宝宝已经有" + req.get("name") + "了");
				}
				r.put("relate_id", relateId);
				r.put("relate_name", req.get("name"));
				r.put("nickname", req.get("nickname"));
				JSONObject user = s.find("users", "id", r.getString("user_id"));
				tellFamily(s, babyId, r.getString("user_id"), (user == null ? "" : user.getString("nickname"))
						+ "的关系改为" + req.get("name"));
				return StubServer.ok();
			}
		});
	}

	/** The baby's father (relateId "1") or mother ("2"), each held by one member; null for other relations. */
	private static JSONObject parent(StubServer s, String babyId, String relateId) throws JSONException {
		if (!relateId.equals("1") && !relateId.equals("2")) {
			return null;
		}
		return holder(s, babyId, relateId);
	}

	/** The member of the baby holding the relation, or null. */
	private static JSONObject holder(StubServer s, String babyId, String relateId) throws JSONException {
		for (JSONObject r : s.where("relations", "baby_id", babyId)) {
			if (r.getString("relate_id").equals(relateId)) {
				return r;
			}
		}
		return null;
	}

	/** One member as the family circle reads it. */
	private static JSONObject member(StubServer s, JSONObject baby, JSONObject r) throws JSONException {
		JSONObject user = s.find("users", "id", r.getString("user_id"));
		JSONObject m = new JSONObject();
		m.put("user_id", r.getString("user_id"));
		m.put("avatar", user == null ? "" : user.getString("avatar"));
		m.put("is_create", baby.getString("host_user_id").equals(r.getString("user_id")) ? "1" : "0");
		m.put("relate_id", r.getString("relate_id"));
		m.put("name", r.getString("relate_name"));
		m.put("nickname", r.getString("nickname"));
		m.put("visit_time", r.optString("visits", "1"));
		m.put("last_visit", r.optString("last_visit", r.getString("time").substring(0, 10)));
		return m;
	}

	private static void tellFamily(StubServer s, String babyId, String userId, String text) throws JSONException {
		for (JSONObject r : s.where("relations", "baby_id", babyId)) {
			MessageRoutes.notify(s, r.getString("user_id"), userId, "family", babyId, text);
		}
	}

	private static JSONObject inviteAnswer(String ret, String babyId, String error) throws JSONException {
		return new JSONObject().put("ret", ret).put("data", babyId).put("error", error);
	}

	private static JSONObject changeFailed(String error) throws JSONException {
		return new JSONObject().put("ret", "0").put("error", error);
	}
}
