/*
 * Part of the server stand-in (see StubServer): the user's profile and settings. user_change.php takes the
 * whole profile (nickname, sex, birthday, province, city and an optional avatar picture pic0) and writes it
 * into the user's row of "users" (AccountRoutes), where get_user_info.php reads it; contact.php is the
 * customer-service page AppSet opens.
 */
package com.ci123.pregnancytime.stub;

import org.json.JSONObject;

class MeRoutes {

	static void register(final StubServer s) {
		s.route("user_change.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				JSONObject user = s.find("users", "id", req.get("user_id"));
				if (user == null) {
					return StubServer.fail("no user");
				}
				String[] keys = { "nickname", "sex", "birthday", "province", "city" };
				for (String key : keys) {
					user.put(key, req.get(key));
				}
				byte[] pic = req.files.get("pic0");
				if (pic != null) {
					user.put("avatar", s.storeFile(pic, ".jpg"));
				}
				return StubServer.ok();
			}
		});
		s.route("contact.php", new StubServer.Route() {
			public Object handle(StubServer.Req req) throws Exception {
				return "<html><body><h3>联系客服</h3><p>QQ群：100000</p></body></html>";
			}
		});
	}
}
