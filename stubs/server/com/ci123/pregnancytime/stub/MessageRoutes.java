/*
 * Part of the server stand-in (see StubServer): messages. Other parts call notify() when a user does
 * something another user should hear of. Table "messages": id, user_id (who hears it), from_id (who did
 * it), kind ("post": a reply to a post, target = post id; "time": a comment on a timeline entry, target =
 * entry id; "family": a change in a baby's family, target = baby id), target, text, time, read ("0"/"1").
 * The app lists one row for each post, entry or baby (its latest message, with the count of unread ones);
 * marking a row read marks all its messages read. Table "camera_pics": the photos SimpleService reports.
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageRoutes {

	/** How often (seconds) the app may ask red.php again. */
	static final int RED_DOT_PERIOD = 60;
	static final int PAGE_SIZE = 20;

	static void register(final StubServer s) {
		s.route("adr_msg_get.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				List<JSONObject> rows = rows(s, req.get("user_id"));
				int from = (Math.max(req.getInt("page"), 1) - 1) * PAGE_SIZE;
				List<JSONObject> page = rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size()));
				return StubServer.ok().put("data", StubServer.array(page));
			}
		});
		// MessageFragment marks a row read with its msg_id; SimpleService sends the user's id as msg_id to get the counts.
		s.route("adr_msg_up.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject m = s.find("messages", "id", req.get("msg_id"));
				if (m != null) {
					for (JSONObject o : s.where("messages", "user_id", m.getString("user_id"))) {
						if (key(o).equals(key(m))) {
							o.put("read", "1");
						}
					}
					return StubServer.ok();
				}
				if (s.find("users", "id", req.get("msg_id")) == null) {
					return StubServer.fail("no message");
				}
				int post = 0, other = 0;
				for (JSONObject o : s.where("messages", "user_id", req.get("msg_id"))) {
					if ("0".equals(o.getString("read"))) {
						if ("post".equals(o.getString("kind"))) {
							post++;
						} else {
							other++;
						}
					}
				}
				return StubServer.ok().put("post_num", String.valueOf(post)).put("mess_num", String.valueOf(other));
			}
		});
		s.route("adr_msg_clear.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				for (JSONObject o : s.where("messages", "user_id", req.get("user_id"))) {
					o.put("read", "1");
				}
				return StubServer.ok();
			}
		});
		// data[i] is for the app's tab i+1; only the messages tab (index 2) has tips here.
		s.route("red.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				if (s.find("users", "id", req.get("user_id")) == null) {
					return StubServer.fail("no user");
				}
				int unread = 0;
				for (JSONObject row : rows(s, req.get("user_id"))) {
					if ("0".equals(row.getString("states"))) {
						unread++;
					}
				}
				JSONArray data = new JSONArray();
				data.put(new JSONObject().put("tips", 0));
				data.put(new JSONObject().put("tips", 0));
				data.put(new JSONObject().put("tips", unread));
				return StubServer.ok().put("time", RED_DOT_PERIOD).put("data", data);
			}
		});
		// SimpleService sends the user's id (qq_uid) as uid; age_str is the current baby's age, "0" for none.
		s.route("getUserInfo.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "id", req.get("uid"));
				if (user == null) {
					return StubServer.fail("no user");
				}
				JSONObject baby = s.find("babies", "id", user.getString("hasbaby"));
				return StubServer.ok().put("age_str", baby == null ? "0" : ageText(baby.getString("birthday")));
			}
		});
		s.route("pic_count.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject data = new JSONObject(req.get("data"));
				JSONArray pics = data.getJSONArray("take_pic");
				for (int i = 0; i < pics.length(); i++) {
					s.insert("camera_pics", pics.getJSONObject(i).put("uid", data.getString("uid")));
				}
				return StubServer.ok();
			}
		});
	}

	private static String key(JSONObject m) throws JSONException {
		return m.getString("kind") + "/" + m.getString("target");
	}

	/** The user's rows, newest first: each the latest message of its post, entry or baby, with the unread count. */
	static List<JSONObject> rows(StubServer s, String user) throws JSONException {
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		for (JSONObject m : s.where("messages", "user_id", user)) {
			JSONObject old = rows.remove(key(m));
			int unread = (old == null ? 0 : old.getInt("num")) + ("0".equals(m.getString("read")) ? 1 : 0);
			JSONObject from = s.find("users", "id", m.getString("from_id"));
			String kind = m.getString("kind");
			JSONObject row = new JSONObject();
			row.put("msg_id", m.getString("id"));
			row.put("msg_type", "post".equals(kind) ? "msg_post" : "time".equals(kind) ? "msg_time" : "msg_relate");
			row.put("num", String.valueOf(unread));
			row.put("states", unread > 0 ? "0" : "1");
			row.put("content", m.getString("text"));
			row.put("nickname", from == null ? "" : from.getString("nickname"));
			row.put("avatar", from == null ? "" : from.getString("avatar"));
			row.put("view_date", m.getString("time").substring(5, 16));
			row.put("pic", "");
			if ("post".equals(kind)) {
				row.put("post_id", m.getString("target"));
			} else if ("time".equals(kind)) {
				JSONObject entry = s.find("entries", "id", m.getString("target"));
				row.put("time_id", m.getString("target"));
				row.put("baby_id", entry == null ? "" : entry.getString("baby_id"));
				JSONArray pics = entry == null ? null : entry.optJSONArray("pics");
				row.put("pic", pics == null ? "" : pics.optString(0, ""));
			} else {
				row.put("baby_id", m.getString("target"));
			}
			rows.put(key(m), row);
		}
		List<JSONObject> list = new ArrayList<JSONObject>(rows.values());
		Collections.reverse(list);
		return list;
	}

	/** A baby's age from its birthday (yyyy-MM-dd), e.g. "宝宝1岁2个月"; "0" before birth or when unknown. */
	static String ageText(String birthday) {
		Calendar b = Calendar.getInstance();
		try {
			b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
		} catch (Exception e) {
			return "0";
		}
		Calendar now = Calendar.getInstance();
		int months = (now.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - b.get(Calendar.MONTH)
				- (now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH) ? 1 : 0);
		if (months < 0) {
			return "0";
		}
		return "宝宝" + (months >= 12 ? months / 12 + "岁" : "") + (months % 12 > 0 || months < 12 ? months % 12 + "个月" : "");
	}

	/** Records a message for toUser about what fromUser did; nothing when they are the same user. */
	public static void notify(StubServer s, String toUser, String fromUser, String kind, String target, String text)
			throws JSONException {
		if (toUser.equals(fromUser)) {
			return;
		}
		JSONObject m = new JSONObject();
		m.put("user_id", toUser);
		m.put("from_id", fromUser);
		m.put("kind", kind);
		m.put("target", target);
		m.put("text", text);
		m.put("time", StubServer.now());
		m.put("read", "0");
		s.insert("messages", m);
	}
}
