/*
 * Part of the server stand-in (see StubServer): publishing to the timeline, the cloud album and an entry's
 * comments. Table "entries": id, baby_id, user_id, content, pics (JSONArray of URLs), time
 * (yyyy-MM-dd HH:mm:ss), auto_post ("0"). Table "pictures" (the cloud album): id, baby_id, user_id, url,
 * take_time (yyyy-MM-dd HH:mm:ss), entry_id ("0" for an album import). Table "comments": id, entry_id,
 * user_id, content, time. Uploaded pictures are kept with storeFile and served back at the stored URLs.
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AlbumRoutes {

	static final int MONTHS_PAGE = 12;
	static final int PICTURES_PAGE = 24;

	static void register(final StubServer s) {
		// A new timeline entry: its text and up to 8 pictures, which also go into the cloud album.
		s.route("post_time.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String baby = req.get("baby_id");
				String user = req.get("user_id");
				if (relation(s, baby, user) == null) {
					return StubServer.fail("no relation");
				}
				if (req.get("content").trim().length() == 0 && req.files.isEmpty()) {
					return StubServer.fail("empty");
				}
				String now = StubServer.now();
				JSONObject entry = new JSONObject();
				entry.put("baby_id", baby);
				entry.put("user_id", user);
				entry.put("content", req.get("content"));
				entry.put("time", now);
				entry.put("auto_post", "0");
				JSONArray pics = new JSONArray();
				entry.put("pics", pics);
				s.insert("entries", entry);
				for (byte[] data : req.files.values()) {
					String url = s.storeFile(data, ".jpg");
					pics.put(url);
					addPicture(s, baby, user, url, now, entry.getString("id"));
				}
				return StubServer.ok();
			}
		});
		// An import into the cloud album; pic_time holds each picture's take time, "t0;t1;...".
		s.route("post_pic.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String baby = req.get("baby_id");
				String user = req.get("user_id");
				if (relation(s, baby, user) == null) {
					return StubServer.fail("no relation");
				}
				String[] times = req.get("pic_time").split(";");
				int i = 0;
				for (byte[] data : req.files.values()) {
					String time = i < times.length && times[i].trim().length() > 0 ? times[i].trim() : StubServer.now();
					addPicture(s, baby, user, s.storeFile(data, ".jpg"), time, "0");
					i++;
				}
				return StubServer.ok();
			}
		});
		// The months of the album, newest first; last_month=yyyyMM gives the months before it.
		s.route("album_list.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				String last = req.get("last_month");
				int limit = req.getInt("limit") > 0 ? req.getInt("limit") : MONTHS_PAGE;
				Map<String, List<JSONObject>> months = new LinkedHashMap<String, List<JSONObject>>();
				for (JSONObject p : newestFirst(s.where("pictures", "baby_id", req.get("baby_id")))) {
					String key = monthOf(p);
					if (last.length() > 0 && key.compareTo(last) >= 0) {
						continue;
					}
					if (!months.containsKey(key)) {
						months.put(key, new ArrayList<JSONObject>());
					}
					months.get(key).add(p);
				}
				JSONArray data = new JSONArray();
				for (Map.Entry<String, List<JSONObject>> m : months.entrySet()) {
					if (data.length() == limit) {
						break;
					}
					JSONObject row = new JSONObject();
					row.put("year", m.getKey().substring(0, 4));
					row.put("month", m.getKey().substring(4));
					row.put("num", String.valueOf(m.getValue().size()));
					row.put("cover", m.getValue().get(0).getString("url"));
					data.put(row);
				}
				return StubServer.ok().put("data", data);
			}
		});
		// One month's pictures (month=yyyyMM), newest first, 24 a page (page 0, 1, ...).
		s.route("album_info.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				List<JSONObject> pics = new ArrayList<JSONObject>();
				for (JSONObject p : newestFirst(s.where("pictures", "baby_id", req.get("baby_id")))) {
					if (monthOf(p).equals(req.get("month"))) {
						pics.add(p);
					}
				}
				JSONArray data = new JSONArray();
				for (int i = req.getInt("page") * PICTURES_PAGE; i < pics.size() && data.length() < PICTURES_PAGE; i++) {
					JSONObject p = pics.get(i);
					JSONObject entry = s.find("entries", "id", p.getString("entry_id"));
					String take = p.getString("take_time");
					JSONObject row = new JSONObject();
					row.put("url", p.getString("url"));
					row.put("content", entry == null ? "" : entry.getString("content"));
					row.put("show_date", take.substring(0, 10));
					row.put("dated", take.replaceAll("[^0-9]", ""));
					data.put(row);
				}
				return StubServer.ok().put("data", data);
			}
		});
		// One entry with its pictures and comments; "delete" is "1" for its author.
		s.route("time_line.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject entry = s.find("entries", "id", req.get("time_id"));
				if (entry == null) {
					return StubServer.fail("deleted");
				}
				String baby = entry.getString("baby_id");
				JSONObject data = new JSONObject();
				data.put("user_id", entry.getString("user_id"));
				data.put("content", entry.getString("content"));
				data.put("relate", relateName(s, baby, entry.getString("user_id")));
				data.put("add_dated", entry.getString("time").substring(0, 16));
				JSONObject author = s.find("users", "id", entry.getString("user_id"));
				data.put("userinfo", new JSONObject().put("sex", author == null ? "2" : author.getString("sex")));
				JSONArray pics = new JSONArray();
				JSONArray urls = entry.getJSONArray("pics");
				for (int i = 0; i < urls.length(); i++) {
					pics.put(new JSONObject().put("url", urls.getString(i)));
				}
				data.put("pics", pics);
				JSONArray reply = new JSONArray();
				for (JSONObject c : s.where("comments", "entry_id", entry.getString("id"))) {
					JSONObject r = new JSONObject();
					r.put("relation", relateName(s, baby, c.getString("user_id")));
					r.put("content", c.getString("content"));
					r.put("user_id", c.getString("user_id"));
					reply.put(r);
				}
				data.put("reply", reply);
				data.put("reply_num", String.valueOf(reply.length()));
				JSONObject o = new JSONObject();
				o.put("delete", entry.getString("user_id").equals(req.get("user_id")) ? "1" : "0");
				o.put("data", data);
				return o;
			}
		});
		// A comment on an entry; its author and the baby's family hear of it.
		s.route("reply_add.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject entry = s.find("entries", "id", req.get("time_id"));
				String user = req.get("user_id");
				if (entry == null || req.get("content").trim().length() == 0
						|| relation(s, entry.getString("baby_id"), user) == null) {
					return StubServer.fail("cannot comment");
				}
				JSONObject c = new JSONObject();
				c.put("entry_id", entry.getString("id"));
				c.put("user_id", user);
				c.put("content", req.get("content"));
				c.put("time", StubServer.now());
				s.insert("comments", c);
				String author = entry.getString("user_id");
				MessageRoutes.notify(s, author, user, "time", entry.getString("id"), req.get("content"));
				for (JSONObject r : s.where("relations", "baby_id", entry.getString("baby_id"))) {
					if (!r.getString("user_id").equals(author)) {
						MessageRoutes.notify(s, r.getString("user_id"), user, "time", entry.getString("id"), req.get("content"));
					}
				}
				return StubServer.ok();
			}
		});
		// The author deletes an entry, with its comments and its pictures.
		s.route("time_del.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject entry = s.find("entries", "id", req.get("time_id"));
				if (entry == null || !entry.getString("user_id").equals(req.get("user_id"))) {
					return StubServer.fail("cannot delete");
				}
				s.delete("entries", entry);
				for (JSONObject c : s.where("comments", "entry_id", entry.getString("id"))) {
					s.delete("comments", c);
				}
				for (JSONObject p : s.where("pictures", "entry_id", entry.getString("id"))) {
					s.delete("pictures", p);
				}
				return StubServer.ok();
			}
		});
	}

	static JSONObject relation(StubServer s, String baby, String user) throws JSONException {
		for (JSONObject r : s.where("relations", "baby_id", baby)) {
			if (r.getString("user_id").equals(user)) {
				return r;
			}
		}
		return null;
	}

	private static String relateName(StubServer s, String baby, String user) throws JSONException {
		JSONObject r = relation(s, baby, user);
		return r == null ? "" : r.getString("relate_name");
	}

	private static void addPicture(StubServer s, String baby, String user, String url, String takeTime, String entryId)
			throws JSONException {
		JSONObject p = new JSONObject();
		p.put("baby_id", baby);
		p.put("user_id", user);
		p.put("url", url);
		p.put("take_time", takeTime);
		p.put("entry_id", entryId);
		s.insert("pictures", p);
	}

	/** yyyyMM of a picture's take time. */
	private static String monthOf(JSONObject p) {
		String t = p.optString("take_time");
		return t.substring(0, 4) + t.substring(5, 7);
	}

	private static List<JSONObject> newestFirst(List<JSONObject> pics) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(pics);
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = b.optString("take_time").compareTo(a.optString("take_time"));
				return c != 0 ? c : Integer.parseInt(b.optString("id")) - Integer.parseInt(a.optString("id"));
			}
		});
		return sorted;
	}
}
