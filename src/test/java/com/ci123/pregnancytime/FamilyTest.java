/*
 * Robolectric tests for the family circle, invitations and member relations, run against
 * ServerTest's stub server. Other family members are created by calling the stub API directly
 * through HttpUtils, while signIn makes the app's own user. hostWithBaby leaves the preferences as
 * the timeline would leave them for the host's current baby. The prefix on an invite code picks
 * the role: "F" joins as father (relate_id "1") and "M" asks for the mother's place. A bare code
 * joins with another relation, and such members are listed in join_members. Activity results are
 * handed back by hand, so each screen chain is driven one step at a time.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.TimeFragment;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;
import com.ci123.pregnancytime.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

/** The family circle, invitations (SMS, WeChat, QQ, a typed code, the WeChat hand-off) and a member's relation. */
public class FamilyTest extends ServerTest {

	private static final String API = "http://api.example/ios/time/";

	/**
	 * Logs a device in through visit_login.php and returns its mama_id. These ids serve as family
	 * members other than the signed-in app user.
	 */
	private String user(String device) throws Exception {
		return HttpUtils.getHttpJsonObject(API + "visit_login.php?mobile_id=" + device).getString("mama_id");
	}

	/** A baby made by the user through baby_add.php, with the user as its mother. */
	private JSONObject baby(String userId, String name) throws Exception {
		// relation=2 makes the creator the baby's mother. The Chinese names are URL-encoded
		// because they go into the query string.
		return HttpUtils.getHttpJsonObject(API + "baby_add.php?user_id=" + userId + "&nickname=" + enc(name)
				+ "&birthday=2015-03-01&sex=1&relation=2&name=" + enc("妈妈") + "&nick=" + enc("妈妈"));
	}

	/**
	 * Returns the server's "error" field, which is the empty string when the join succeeds.
	 */
	private String join(String userId, String code) throws Exception {
		return HttpUtils.getHttpJsonObject(API + "invite.php?user_id=" + userId + "&invite_id=" + code).getString("error");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Signs in the mother and makes her baby current, as the timeline leaves it. */
	private String[] hostWithBaby(String name) throws Exception {
		// Returns {host id, baby id, invite code}. Permission "3" and baby_host give the host the
		// rights to edit and remove members.
		String host = signIn("fam-host").getString("mama_id");
		JSONObject b = baby(host, name);
		String id = b.getString("baby_id");
		Utils.saveSharedPreferences(app, "hasbaby", id);
		Utils.saveBabySharedPreferences(app, id, "baby_permissions", "3");
		Utils.saveBabySharedPreferences(app, id, "baby_host", host);
		Utils.saveBabySharedPreferences(app, id, "baby_nickname", name);
		Utils.saveBabySharedPreferences(app, id, "baby_invite_id", b.getString("invite_id"));
		return new String[] { host, id, b.getString("invite_id") };
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String row(FamilyParters f, int i) {
		View row = ((LinearLayout) f.findViewById(R.id.join_members)).getChildAt(i);
		return ((TextView) row.findViewById(R.id.other_name)).getText().toString();
	}

	/**
	 * Returns once the circle is shown and its progress dialog has closed, so the server's answer
	 * has been applied.
	 */
	private FamilyParters family() throws Exception {
		final FamilyParters f = Robolectric.buildActivity(FamilyParters.class).setup().get();
		waitFor(() -> shown(f, R.id.main_view) && !ShadowDialog.getLatestDialog().isShowing());
		return f;
	}

	private TimeFragment timeline() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		return PublishTest.timeFragment(home);
	}

	/**
	 * Idles the main looper inside each poll so the timeline's posted loads keep running between
	 * checks.
	 */
	private void showsOnTimeline(final TimeFragment time, final String name) throws Exception {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return name.equals(((TextView) time.getView().findViewById(R.id.nickname)).getText().toString());
		});
	}

	@Test
	public void familyCircleShowsParentsOthersAndOpenInvitesAndOpensAMember() throws Exception {
		String[] h = hostWithBaby("豆豆");
		String father = user("fam-father");
		String aunt = user("fam-aunt");
		// The "F" code makes the father; the bare code adds the aunt as another member.
		assertEquals("", join(father, "F" + h[2]));
		assertEquals("", join(aunt, h[2]));

		FamilyParters f = family();
		assertEquals("来过1次", text(f, R.id.bb_num));
		// bb_y and mm_y are the filled father and mother blocks, and bb_n is the father invite
		// block, hidden once he has joined.
		assertTrue(shown(f, R.id.bb_y) && shown(f, R.id.mm_y) && !shown(f, R.id.bb_n));
		// The mother's block is marked as the signed-in user and as the host, and the father's
		// block is not marked as the user.
		assertTrue(shown(f, R.id.mm_wo) && shown(f, R.id.mm_host) && !shown(f, R.id.bb_wo));
		// The aunt is the one entry in join_members, and last_members offers four relations still
		// open for invitation.
		assertEquals(1, ((LinearLayout) f.findViewById(R.id.join_members)).getChildCount());
		assertEquals(4, ((GridView) f.findViewById(R.id.last_members)).getAdapter().getCount());
		assertTrue(shown(f, R.id.invite_btn));

		// the father's block opens his relation
		f.findViewById(R.id.bb_y).performClick();
		Intent info = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(RelationInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(father, info.getStringExtra("get_uid"));
		// The father's relation id is "1".
		assertEquals("1", info.getStringExtra("get_reid"));
		assertEquals("爸爸", info.getStringExtra("get_name"));

		// the cached circle shows at once, before any answer
		FamilyParters again = Robolectric.buildActivity(FamilyParters.class).setup().get();
		assertTrue(shown(again, R.id.main_view));
		assertEquals("来过1次", text(again, R.id.bb_num));
	}

	@Test
	public void inviteShowsTheCodeWithItsRoleAndSendsIt() throws Exception {
		String[] h = hostWithBaby("豆豆");
		FamilyParters f = family();
		assertTrue(shown(f, R.id.bb_n));
		f.findViewById(R.id.bb_n).performClick();
		Intent open = shadowOf(f).getNextStartedActivity();
		// The open father block starts InviteFriends with invit_id 1. The invite screen turns that
		// into the "F" prefix on the code and the 邀请爸爸 title.
		assertEquals(1, open.getExtras().getInt("invit_id"));

		InviteFriends invite = Robolectric.buildActivity(InviteFriends.class, open).setup().get();
		assertEquals("F" + h[2], text(invite, R.id.baby_id));
		assertEquals("邀请爸爸", text(invite, R.id.top_title));

		invite.findViewById(R.id.invite_duanxin).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent has no recipient, and its body holds the baby's name in braces and the
		// prefixed code.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("{豆豆}") && sms.getStringExtra("sms_body").contains("F" + h[2]));

		// no WeChat and no QQ here: WeChat's failure is shown, QQ's share reports nothing sent
		invite.findViewById(R.id.invite_weixin).performClick();
		assertEquals("邀请失败", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		invite.findViewById(R.id.invite_qq).performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(invite.isFinishing());
	}

	@Test
	public void invitationCodeJoinsTheBabyOrShowsItsMessage() throws Exception {
		String mother = user("fam-mother");
		JSONObject b = baby(mother, "圆圆");
		String babyId = b.getString("baby_id");
		String me = signIn("fam-joiner").getString("mama_id");
		InputInvitationCode in = Robolectric.buildActivity(InputInvitationCode.class).setup().get();
		EditText code = (EditText) in.findViewById(R.id.code);

		PublishTest.tap(in.findViewById(R.id.yanzheng));
		assertEquals("您还未输入邀请码哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.where("relations", "baby_id", babyId).size());

		// Pairs of typed code and expected toast. "12" is no known code. The "M" code asks for the
		// mother's place, which the baby's creator already holds.
		String[] wrong = { "12", "邀请码无效", "M" + b.getString("invite_id"), "宝宝已经有妈妈了" };
		for (int i = 0; i < wrong.length; i += 2) {
			code.setText(wrong[i]);
			PublishTest.tap(in.findViewById(R.id.yanzheng));
			final String msg = wrong[i + 1];
			waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
		}
		// Neither rejected code added a relation to the baby.
		assertEquals(1, server.where("relations", "baby_id", babyId).size());
		assertFalse(in.isFinishing());

		code.setText("F" + b.getString("invite_id"));
		PublishTest.tap(in.findViewById(R.id.yanzheng));
		waitFor(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(in.isFinishing());
		assertEquals(1, shadowOf(in).getResultIntent().getIntExtra("check_success", 0));
		assertEquals(babyId, Utils.getSharedPreferences(app, "hasbaby"));
		JSONObject rel = server.where("relations", "user_id", me).get(0);
		// The "F" code joined the user as relation 1, 爸爸.
		assertEquals(babyId + "/1/爸爸", rel.getString("baby_id") + "/" + rel.getString("relate_id") + "/" + rel.getString("relate_name"));
		// The server also makes the joined baby the user's current one, and it sends one message
		// to the mother.
		assertEquals(babyId, server.find("users", "id", me).getString("hasbaby"));
		assertEquals(1, server.where("messages", "user_id", mother).size());

		showsOnTimeline(timeline(), "圆圆");
	}

	@Test
	public void weChatEntrySavesTheCodeAndOpensTheApp() {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// The invite code arrives as the extInfo of a WeChat app message.
		WXAppExtendObject data = new WXAppExtendObject();
		data.extInfo = "M100123";
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(data);
		entry.onReq(req);
		// The code is only saved under "wx_code" and Splash is started. The check itself happens
		// when the timeline starts.
		assertEquals("M100123", Utils.getSharedPreferences(app, "wx_code"));
		assertEquals(Splash.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void timelineChecksTheWeChatCodeOnStart() throws Exception {
		String mother = user("fam-mother");
		JSONObject b = baby(mother, "圆圆");
		String me = signIn("fam-wx").getString("mama_id");

		// "99" is an invalid code; after the timeline checks it, both "wx_code" and "hasbaby" are
		// reset to "0".
		Utils.saveSharedPreferences(app, "wx_code", "99");
		timeline();
		waitFor(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", Utils.getSharedPreferences(app, "wx_code"));
		assertEquals("0", Utils.getSharedPreferences(app, "hasbaby"));

		Utils.saveSharedPreferences(app, "wx_code", "F" + b.getString("invite_id"));
		showsOnTimeline(timeline(), "圆圆");
		assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
		assertEquals(b.getString("baby_id"), Utils.getSharedPreferences(app, "hasbaby"));
		assertEquals("1", server.where("relations", "user_id", me).get(0).getString("relate_id"));
	}

	/** From RelationInfo: picks list row `position` (or the custom row when -1) and saves it in OtherRelation. */
	private void pickRelation(RelationInfo info, int position, String relation, String nick) {
		info.findViewById(R.id.name_btn).performClick();
		Intent toList = shadowOf(info).getNextStartedActivityForResult().intent;
		RelationList list = Robolectric.buildActivity(RelationList.class, toList).setup().get();
		if (position < 0) {
			list.findViewById(R.id.other).performClick();
		} else {
			ListView lv = (ListView) list.findViewById(R.id.relationship);
			lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		}
		Intent toOther = shadowOf(list).getNextStartedActivityForResult().intent;
		OtherRelation other = Robolectric.buildActivity(OtherRelation.class, toOther).setup().get();
		if (relation != null) {
			((EditText) other.findViewById(R.id.edit_relation)).setText(relation);
		}
		((EditText) other.findViewById(R.id.edit_nick)).setText(nick);
		other.findViewById(R.id.save_btn).performClick();
		shadowOf(list).receiveResult(toOther, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		shadowOf(info).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/**
	 * Clicks the member's view and builds RelationInfo from the intent the circle started for a
	 * result.
	 */
	private RelationInfo openMember(FamilyParters f, View member) {
		member.performClick();
		Intent i = shadowOf(f).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RelationInfo.class, i).setup().get();
	}

	/**
	 * Returns RelationInfo's result to the circle as if RelationInfo had finished.
	 */
	private void backTo(FamilyParters f, RelationInfo info) {
		shadowOf(f).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
	}

	@Test
	public void relationIsChangedListedOrCustomAndAMemberRemoved() throws Exception {
		String[] h = hostWithBaby("豆豆");
		final String father = user("fam-father");
		join(father, "F" + h[2]);
		final FamilyParters f = family();

		// a listed relation: the father becomes grandpa
		RelationInfo info = openMember(f, f.findViewById(R.id.bb_y));
		assertTrue(shown(info, R.id.del_btn) && shown(info, R.id.edit_btn));
		// List row 2 is 爷爷, which the server stores as relate_id "3".
		pickRelation(info, 2, null, "爷爷");
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shadowOf(info).getResultIntent().getIntExtra("edit_success", 0));
		assertEquals("3", server.where("relations", "user_id", father).get(0).getString("relate_id"));
		// The host now has two messages, one for the join and one for the change.
		assertEquals(2, server.where("messages", "user_id", h[0]).size()); // the join, the change
		backTo(f, info);
		// With the father gone from his block, bb_n shows again and the member moves to
		// join_members.
		waitFor(() -> shown(f, R.id.bb_n) && ((LinearLayout) f.findViewById(R.id.join_members)).getChildCount() == 1);
		// A member row shows the relation name, then the nickname.
		assertEquals("爷爷 爷爷", row(f, 0));

		// the mother's place is taken: the server's message, nothing changed
		info = openMember(f, ((LinearLayout) f.findViewById(R.id.join_members)).getChildAt(0));
		// List row 1 is the mother's place, which the host already holds, so the server refuses
		// the change.
		pickRelation(info, 1, null, "妈妈");
		waitFor(() -> "宝宝已经有妈妈了".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());

		// a custom relation
		info = openMember(f, ((LinearLayout) f.findViewById(R.id.join_members)).getChildAt(0));
		pickRelation(info, -1, "舅公", "舅公公");
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		backTo(f, info);
		waitFor(() -> "舅公 舅公公".equals(row(f, 0)));
		// A custom relation is stored as relate_id "100".
		assertEquals("100", server.where("relations", "user_id", father).get(0).getString("relate_id"));

		// removed by the host
		info = openMember(f, ((LinearLayout) f.findViewById(R.id.join_members)).getChildAt(0));
		info.findViewById(R.id.del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.where("relations", "user_id", father).isEmpty());
		backTo(f, info);
		waitFor(() -> ((LinearLayout) f.findViewById(R.id.join_members)).getChildCount() == 0);
	}

	@Test
	public void noAnswerDismissesTheProgressDialogs() throws Exception {
		hostWithBaby("豆豆");
		// The server is stopped before any screen opens, so every request below fails.
		StubServer.stop();
		FamilyParters f = Robolectric.buildActivity(FamilyParters.class).setup().get();
		assertNotNull(ShadowDialog.getLatestDialog());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The circle never shows its main view without an answer.
		assertFalse(shown(f, R.id.main_view));

		InputInvitationCode in = Robolectric.buildActivity(InputInvitationCode.class).setup().get();
		((EditText) in.findViewById(R.id.code)).setText("F100");
		PublishTest.tap(in.findViewById(R.id.yanzheng));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(in.isFinishing());
		assertEquals("网络不给力，请检查网络", ShadowToast.getTextOfLatestToast());

		// a member's removal that never reached the server is not reported as done
		Intent member = new Intent(app, RelationInfo.class).putExtra("get_name", "爸爸").putExtra("get_nick", "爸爸")
				.putExtra("get_uid", "1234").putExtra("get_reid", "1");
		RelationInfo info = Robolectric.buildActivity(RelationInfo.class, member).setup().get();
		info.findViewById(R.id.del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(info.isFinishing());
		assertFalse("删除成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void inviteGridEmptiesWhenTheLastOpenRelationIsTaken() throws Exception {
		String[] h = hostWithBaby("豆豆");
		String kin = null;
		// Four relatives join with the bare code, and their relations are then rewritten in the
		// server table to 3, 4, 5 and "0". Only relation 6 is left open.
		for (int id = 3; id <= 6; id++) {
			kin = user("fam-kin" + id);
			join(kin, h[2]);
			server.where("relations", "user_id", kin).get(0).put("relate_id", id < 6 ? String.valueOf(id) : "0");
		}
		final FamilyParters f = family();
		final GridView grid = (GridView) f.findViewById(R.id.last_members);
		assertEquals(1, grid.getCount()); // relation 6; the father's place shows apart

		// Giving the last relative relation 6 takes the last open place. The edit_success result
		// then makes the circle reload and empty its grid.
		server.where("relations", "user_id", kin).get(0).put("relate_id", "6");
		((LinearLayout) f.findViewById(R.id.join_members)).getChildAt(0).performClick();
		Intent edit = shadowOf(f).getNextStartedActivityForResult().intent;
		shadowOf(f).receiveResult(edit, 1, new Intent().putExtra("edit_success", 1));
		waitFor(() -> grid.getCount() == 0);
	}
}
