/*
 * Part of the server stand-in (see StubServer): the forum ("circle"). The circles are those of the
 * app's model.CircleData, led by the hot list (type "1") and the same-day list (id 20000).
 * Table "posts": id, user_id (users.id = the app's qq_uid), qid (circle id), title, content (text; a
 * URL in it becomes a link: a post's qq_view.php?id=N link opens that post, others the browser),
 * pics (JSONArray of URLs), time (yyyy-MM-dd HH:mm:ss), dated (ms, rises with every post and reply:
 * the paging key), top ("1" pinned, shown first in its circle), is_lock ("1" open, "2" locked).
 * Table "replies": id, post_id, user_id (users.id), content, pic (URL or ""), to_reply_id (the quoted
 * reply, "0" for none), quick ("1" a quick emoticon reply), time, dated.
 * Table "collects": id, user_id (users.id), post_id, time.
 * Which user id a call sends: o_user_id = users.uid (lists, reply, publish, delete's uid); user_id,
 * qq_id, visit_id, puid = users.id (same day, quick reply, collect, view, city publish). bbs_list_v3's
 * user_id is a fixed 5 in the app and is ignored. The hot list holds the posts that have replies;
 * the same-day list the posts of users whose birthday is the btime sent.
 */
package com.ci123.pregnancytime.stub;

import com.ci123.pregnancytime.model.Circle;
import com.ci123.pregnancytime.model.CircleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ForumRoutes {

	static final int PAGE = 20;
	static final int QUICK_PER_DAY = 10;
	/** The quick emoticon replies 13..18 of the post page, as emoticon tags of assets/emoji.txt. */
	static final String[] QUICK_FACES = { "[微笑]", "[大笑]", "[害羞]", "[可爱]", "[流泪]", "[生气]" };
	private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]+");
	private static long lastDated;

	static void register(final StubServer s) {
		s.route("quan_list.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONArray data = new JSONArray();
				data.put(circle("1", "热门帖子", "1"));
				data.put(circle("20000", "同龄妈妈", "0"));
				for (Circle c : new CircleData().getData()) {
					data.put(circle(c.getId(), c.getName(), "0"));
				}
				return StubServer.ok().put("data", data);
			}
		});
		s.route("bbs_list_v3.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				List<JSONObject> top = new ArrayList<JSONObject>();
				List<JSONObject> rest = new ArrayList<JSONObject>();
				for (JSONObject p : newestFirst(s.table("posts"))) {
					if (req.get("qid").length() == 0 || req.get("qid").equals(p.getString("qid"))) {
						(p.getString("top").equals("1") ? top : rest).add(p);
					}
				}
				if (req.get("dated").length() > 0) {
					top.clear();
				}
				return list(s, top, page(rest, req.get("dated")));
			}
		});
		s.route("bbs_list_top_v3.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject p : newestFirst(s.table("posts"))) {
					if (s.where("replies", "post_id", p.getString("id")).size() > 0) {
						rows.add(p);
					}
				}
				return list(s, new ArrayList<JSONObject>(), page(rows, req.get("dated")));
			}
		});
		s.route("same_day.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject p : newestFirst(s.table("posts"))) {
					JSONObject author = s.find("users", "id", p.getString("user_id"));
					if (req.get("btime").length() > 0 && author != null
							&& req.get("btime").equals(author.getString("birthday"))) {
						rows.add(p);
					}
				}
				return list(s, new ArrayList<JSONObject>(), page(rows, req.get("dated")));
			}
		});
		s.route("user_post.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("o_user_id"));
				if (user == null) {
					return StubServer.fail("no user");
				}
				List<JSONObject> rows = newestFirst(s.where("posts", "user_id", user.getString("id")));
				return list(s, new ArrayList<JSONObject>(), page(rows, req.get("dated")));
			}
		});
		s.route("user_reply.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("o_user_id"));
				if (user == null) {
					return StubServer.fail("no user");
				}
				// one row a post: the post, dated by the user's latest reply to it
				List<JSONObject> latest = new ArrayList<JSONObject>();
				List<String> seen = new ArrayList<String>();
				for (JSONObject r : newestFirst(s.where("replies", "user_id", user.getString("id")))) {
					if (!seen.contains(r.getString("post_id")) && s.find("posts", "id", r.getString("post_id")) != null) {
						seen.add(r.getString("post_id"));
						latest.add(r);
					}
				}
				JSONArray data = new JSONArray();
				for (JSONObject r : page(latest, req.get("dated"))) {
					JSONObject row = listRow(s, s.find("posts", "id", r.getString("post_id")));
					row.put("dated", r.getString("dated"));
					row.put("showdated", showDate(r.getString("time")));
					data.put(row);
				}
				return StubServer.ok().put("top_num", 0).put("data", data);
			}
		});
		s.route("adr_collect_list.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("o_user_id"));
				if (user == null) {
					return StubServer.fail("no user");
				}
				List<JSONObject> collects = new ArrayList<JSONObject>(s.where("collects", "user_id", user.getString("id")));
				Collections.reverse(collects);
				List<JSONObject> posts = new ArrayList<JSONObject>();
				boolean after = req.get("lastid").length() == 0;
				for (JSONObject c : collects) {
					JSONObject p = s.find("posts", "id", c.getString("post_id"));
					if (after && p != null && posts.size() < PAGE) {
						posts.add(p);
					}
					after = after || c.getString("post_id").equals(req.get("lastid"));
				}
				return list(s, new ArrayList<JSONObject>(), posts);
			}
		});
		s.route("adr_view.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject post = s.find("posts", "id", req.get("id"));
				if (post == null) {
					return StubServer.fail("deleted");
				}
				JSONObject m = s.find("messages", "id", req.get("msg_id"));
				if (m != null && m.getString("user_id").equals(req.get("visit_id"))) {
					m.put("read", "1");
				}
				JSONObject author = s.find("users", "id", post.getString("user_id"));
				Circle circle = new CircleData().getCircleById(post.getString("qid"));
				JSONObject data = new JSONObject();
				data.put("user_id", author.getString("id"));
				data.put("o_user_id", author.getString("uid"));
				data.put("title", post.getString("title"));
				data.put("avatar", author.getString("avatar"));
				data.put("level", String.valueOf(level(s, author.getString("id"))));
				data.put("nickname", author.getString("nickname"));
				data.put("age_str", ageStr(s, author));
				data.put("city", author.getString("city"));
				data.put("show_date", showDate(post.getString("time")));
				data.put("re_num", String.valueOf(s.where("replies", "post_id", post.getString("id")).size()));
				data.put("qz_name", circle == null ? "" : circle.getName());
				data.put("is_lock", post.getString("is_lock"));
				data.put("content", blocks(post));
				JSONObject page = replies(s, post, req, "");
				return page.put("ret", post.getString("is_lock")).put("reply", page.get("data")).put("data", data);
			}
		});
		StubServer.Route replyList = new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject post = s.find("posts", "id", req.get("id"));
				if (post == null) {
					return StubServer.fail("deleted");
				}
				return replies(s, post, req, req.path.endsWith("_v4.php") ? req.get("user_id") : "");
			}
		};
		s.route("adr_reply_list.php", replyList);
		s.route("adr_reply_list_v4.php", replyList);
		s.route("adr_reply_add_v2.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("o_user_id"));
				JSONObject post = s.find("posts", "id", req.get("post_id"));
				byte[] pic = req.files.get("pic0");
				if (user == null || post == null || post.getString("is_lock").equals("2")) {
					return StubServer.fail("not allowed");
				}
				if (req.get("content").trim().length() == 0 && pic == null) {
					return StubServer.fail("empty");
				}
				String to = req.get("to_reply_id").length() == 0 ? "0" : req.get("to_reply_id");
				JSONObject r = addReply(s, post, user, req.get("content"), pic == null ? "" : s.storeFile(pic, ".jpg"), to, "0");
				return StubServer.ok().put("id", r.getString("id"));
			}
		});
		s.route("reply_quick_add.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "id", req.get("user_id"));
				JSONObject post = s.find("posts", "id", req.get("post_id"));
				int face = req.getInt("id") - 13;
				if (user == null || post == null || face < 0 || face >= QUICK_FACES.length) {
					return StubServer.fail("not allowed");
				}
				String today = StubServer.now().substring(0, 10);
				int n = 0;
				for (JSONObject r : s.where("replies", "user_id", user.getString("id"))) {
					if (r.getString("quick").equals("1") && r.getString("time").startsWith(today)) {
						n++;
					}
				}
				if (n >= QUICK_PER_DAY) {
					return StubServer.fail("at most " + QUICK_PER_DAY + " a day");
				}
				addReply(s, post, user, QUICK_FACES[face], "", "0", "1");
				return StubServer.ok();
			}
		});
		s.route("user_collect_post.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "id", req.get("qq_id"));
				if (user == null || s.find("posts", "id", req.get("id")) == null) {
					return StubServer.fail("not allowed");
				}
				for (JSONObject c : s.where("collects", "user_id", user.getString("id"))) {
					if (c.getString("post_id").equals(req.get("id"))) {
						s.delete("collects", c);
						return StubServer.ok().put("collect", "0");
					}
				}
				JSONObject c = new JSONObject();
				c.put("user_id", user.getString("id"));
				c.put("post_id", req.get("id"));
				c.put("time", StubServer.now());
				s.insert("collects", c);
				return StubServer.ok().put("collect", "1");
			}
		});
		s.route("qq_post_del.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "uid", req.get("uid"));
				JSONObject post = s.find("posts", "id", req.get("id"));
				if (user == null || post == null || !post.getString("user_id").equals(user.getString("id"))) {
					return StubServer.fail("not allowed");
				}
				s.delete("posts", post);
				return StubServer.ok();
			}
		});
		StubServer.Route publish = new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = req.get("o_user_id").length() > 0 ? s.find("users", "uid", req.get("o_user_id"))
						: s.find("users", "id", req.get("user_id"));
				String title = req.get("title");
				String content = req.get("content");
				if (user == null || req.get("qid").length() == 0 || title.length() < 5 || title.length() > 24
						|| content.length() < 10) {
					return refuse(1, "数据异常");
				}
				for (JSONObject p : s.where("posts", "user_id", user.getString("id"))) {
					if (p.getString("title").equals(title) && p.getString("content").equals(content)) {
						return refuse(2, "重复提交");
					}
				}
				JSONArray pics = new JSONArray();
				for (int i = 0; i < 4; i++) {
					byte[] pic = req.files.get("pic" + i);
					if (pic != null) {
						pics.put(s.storeFile(pic, ".jpg"));
					}
				}
				JSONObject post = new JSONObject();
				post.put("user_id", user.getString("id"));
				post.put("qid", req.get("qid"));
				post.put("title", title);
				post.put("content", content);
				post.put("pics", pics);
				post.put("time", StubServer.now());
				post.put("dated", nextDated());
				post.put("top", "0");
				post.put("is_lock", "1");
				s.insert("posts", post);
				return StubServer.ok().put("data", new JSONObject().put("id", post.getString("id")))
						.put("other", related(s, post));
			}
		};
		s.route("adr_post_one_test.php", publish);
		s.route("brand_post_one.php", publish);
		s.route("city_post_one.php", publish);
	}

	private static JSONObject circle(String id, String name, String type) throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("type", type).put("img", "");
	}

	private static JSONObject refuse(int msgId, String msg) throws JSONException {
		return StubServer.fail(msg).put("msg_id", msgId);
	}

	/** Up to 5 other posts of the same circle whose title shares two characters with this one's. */
	private static JSONArray related(StubServer s, JSONObject post) throws JSONException {
		JSONArray other = new JSONArray();
		String title = post.getString("title");
		for (JSONObject p : newestFirst(s.where("posts", "qid", post.getString("qid")))) {
			JSONArray words = new JSONArray();
			for (int i = 0; i + 2 <= title.length(); i++) {
				String w = title.substring(i, i + 2);
				if (p.getString("title").contains(w) && !words.toString().contains("\"" + w + "\"")) {
					words.put(w);
				}
			}
			if (p != post && words.length() > 0 && other.length() < 5) {
				other.put(new JSONObject().put("id", p.getString("id")).put("title", p.getString("title"))
						.put("key_word", words)
						.put("re_num", String.valueOf(s.where("replies", "post_id", p.getString("id")).size())));
			}
		}
		return other;
	}

	private static JSONObject addReply(StubServer s, JSONObject post, JSONObject user, String content, String pic,
			String to, String quick) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("post_id", post.getString("id"));
		r.put("user_id", user.getString("id"));
		r.put("content", content);
		r.put("pic", pic);
		r.put("to_reply_id", to);
		r.put("quick", quick);
		r.put("time", StubServer.now());
		r.put("dated", nextDated());
		s.insert("replies", r);
		MessageRoutes.notify(s, post.getString("user_id"), user.getString("id"), "post", post.getString("id"), content);
		return r;
	}

	/** A page of a post's replies (page, limit, order 1 = oldest first), only those of onlyUser if set. */
	private static JSONObject replies(StubServer s, JSONObject post, StubServer.Req req, String onlyUser)
			throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject r : s.where("replies", "post_id", post.getString("id"))) {
			if (onlyUser.length() == 0 || onlyUser.equals(r.getString("user_id"))) {
				all.add(r);
			}
		}
		if (req.get("order").equals("0")) {
			Collections.reverse(all);
		}
		int limit = req.getInt("limit") > 0 ? req.getInt("limit") : PAGE;
		int from = (Math.max(req.getInt("page"), 1) - 1) * limit;
		JSONArray data = new JSONArray();
		for (int i = from; i < all.size() && i < from + limit; i++) {
			data.put(replyRow(s, post, all.get(i)));
		}
		return StubServer.ok().put("data", data).put("has_more", all.size() > from + limit ? 1 : 0);
	}

	private static JSONObject replyRow(StubServer s, JSONObject post, JSONObject r) throws JSONException {
		JSONObject user = s.find("users", "id", r.getString("user_id"));
		JSONObject o = new JSONObject();
		o.put("id", r.getString("id"));
		o.put("user_id", user.getString("id"));
		o.put("avatar", user.getString("avatar"));
		o.put("nickname", user.getString("nickname"));
		o.put("city", user.getString("city"));
		o.put("age_str", ageStr(s, user));
		o.put("host", user.getString("id").equals(post.getString("user_id")) ? 1 : 0);
		o.put("content", r.getString("content"));
		o.put("pic", r.getString("pic"));
		o.put("pic_big", r.getString("pic"));
		o.put("show_date", showDate(r.getString("time")));
		JSONObject q = s.find("replies", "id", r.getString("to_reply_id"));
		JSONObject qUser = q == null ? null : s.find("users", "id", q.getString("user_id"));
		o.put("quote_user_id", qUser == null ? "0" : qUser.getString("id"));
		o.put("quote_nickname", qUser == null ? "" : qUser.getString("nickname"));
		o.put("quote_content", q == null ? "" : q.getString("content"));
		o.put("quote_pic", q == null ? "" : q.getString("pic"));
		o.put("quote_pic_big", q == null ? "" : q.getString("pic"));
		return o;
	}

	/** The post's text by paragraph (with links where it names URLs), then its pictures. */
	private static JSONArray blocks(JSONObject post) throws JSONException {
		JSONArray blocks = new JSONArray();
		for (String para : post.getString("content").split("\n")) {
			if (para.trim().length() == 0) {
				continue;
			}
			Matcher m = URL.matcher(para);
			StringBuilder html = new StringBuilder();
			int last = 0;
			while (m.find()) {
				String url = m.group();
				String href = url + (url.contains("?") ? "&" : "?")
						+ (url.contains("qq_view.php?id=") ? "link=postview" : "link=browser");
				html.append(escape(para.substring(last, m.start()))).append("<a href=\"").append(escape(href))
						.append("\">").append(escape(url)).append("</a>");
				last = m.end();
			}
			html.append(escape(para.substring(last)));
			blocks.put(new JSONObject().put("type", 1).put("a", last > 0 ? 1 : 0).put("content", html.toString()));
		}
		JSONArray pics = post.getJSONArray("pics");
		for (int i = 0; i < pics.length(); i++) {
			blocks.put(new JSONObject().put("type", 2).put("content", pics.getString(i)).put("big", pics.getString(i)));
		}
		return blocks;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A list answer: the pinned rows first, then the page. */
	private static JSONObject list(StubServer s, List<JSONObject> top, List<JSONObject> rows)
			throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject p : top) {
			data.put(listRow(s, p).put("post_type", "1"));
		}
		for (JSONObject p : rows) {
			data.put(listRow(s, p));
		}
		return StubServer.ok().put("top_num", top.size()).put("data", data);
	}

	private static JSONObject listRow(StubServer s, JSONObject post) throws JSONException {
		JSONObject author = s.find("users", "id", post.getString("user_id"));
		JSONObject o = new JSONObject();
		o.put("id", post.getString("id"));
		o.put("title", post.getString("title"));
		o.put("nickname", author.getString("nickname"));
		o.put("avatar", author.getString("avatar"));
		o.put("age_str", ageStr(s, author));
		o.put("re_num", String.valueOf(s.where("replies", "post_id", post.getString("id")).size()));
		o.put("showdated", showDate(post.getString("time")));
		o.put("dated", post.getString("dated"));
		o.put("post_type", "0");
		o.put("gold_added", 0);
		o.put("pic", post.getJSONArray("pics").length() > 0 ? "1" : "0");
		return o;
	}

	/** Rows (newest first) after the one dated `dated` (all when empty), at most one page. */
	private static List<JSONObject> page(List<JSONObject> newestFirst, String dated) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : newestFirst) {
			if ((dated.length() == 0 || Long.parseLong(row.getString("dated")) < Long.parseLong(dated))
					&& out.size() < PAGE) {
				out.add(row);
			}
		}
		return out;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		Collections.sort(sorted, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("dated"), a.optLong("dated"));
			}
		});
		return sorted;
	}

	/** 1 to 20, one level for every 10 posts and replies. */
	private static int level(StubServer s, String userId) {
		int n = s.where("posts", "user_id", userId).size() + s.where("replies", "user_id", userId).size();
		return Math.min(20, 1 + n / 10);
	}

	/** The age of the user's current baby ("宝宝N个月"), "" with none. */
	private static String ageStr(StubServer s, JSONObject user) throws JSONException {
		JSONObject baby = s.find("babies", "id", user.getString("hasbaby"));
		String birthday = baby == null ? "" : baby.optString("birthday");
		if (birthday.length() < 10) {
			return "";
		}
		String today = StubServer.now();
		int months = (Integer.parseInt(today.substring(0, 4)) - Integer.parseInt(birthday.substring(0, 4))) * 12
				+ Integer.parseInt(today.substring(5, 7)) - Integer.parseInt(birthday.substring(5, 7));
		return months < 0 ? "孕期中" : "宝宝" + months + "个月";
	}

	private static String showDate(String time) {
		return time.substring(5, 16);
	}

	/** Now in ms, always above the last one given. */
	private static synchronized String nextDated() {
		lastDated = Math.max(System.currentTimeMillis(), lastDated + 1);
		return String.valueOf(lastDated);
	}
}
