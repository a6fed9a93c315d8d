/*
 * Exercises TimeFragment inside Home against the StubServer. Tests seed users, babies, entries,
 * comments and relations through the server's tables or through the same upload call used to add a
 * baby, then build Home and use waitFor until the list or the per-baby preferences reflect the
 * server. Rows are read through the XListView's wrapped adapter, so its header and footer are not
 * counted. Background changes pass through InfoBgChange, whose result is fed back to Home, and
 * each header button is checked by the intent Home starts next.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The timeline of the current baby (TimeFragment): refresh, paging, the header background, and where its buttons lead. */
public class TimelineTest extends ServerTest {

	/**
	 * The signed-in user's mama_id, set by the tests that need it.
	 */
	private String me;

	/** Creates a baby of the user through baby_add.php, as AddBaby does; returns its id. */
	static String newBaby(String me, String name, String relateId, String relateName) throws Exception {
		// Posted as form fields with no files; relation and name set the creator's relation to the
		// new baby.
		Map<String, String> p = new HashMap<String, String>();
		p.put("user_id", me);
		p.put("nickname", name);
		p.put("birthday", "2024-01-10");
		p.put("sex", "1");
		p.put("relation", relateId);
		p.put("name", relateName);
		p.put("nick", "");
		// The server's answer carries the new id under baby_id.
		return UploadUtil.upload("http://www.api-host.example/ios/time/baby_add.php", p, new ArrayList<String>())
				.getString("baby_id");
	}

	/**
	 * Writes straight into the server's entries table; the pics varargs become a JSON array, empty
	 * when none are given.
	 */
	private void entry(String babyId, String userId, String time, String content, String... pics) throws Exception {
		server.insert("entries", new JSONObject().put("baby_id", babyId).put("user_id", userId).put("content", content)
				.put("pics", new JSONArray(pics)).put("time", time).put("auto_post", "0"));
	}

	static Home home() {
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	static View timeline(Home home) {
		// The timeline is the fragment Home adds under tag tab1.
		return home.getSupportFragmentManager().findFragmentByTag("tab1").getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ListAdapter rows(ListView list) {
		// XListView's adapter is a HeaderViewListAdapter; unwrapping it counts only entry rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Only an up event is sent: the album and back buttons open their screens on it, as the button
	 * test shows.
	 */
	static void touchUp(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void timelineShowsCacheThenRefreshesAndLoadsMore() throws Exception {
		me = signIn("device-1").getString("mama_id");
		String baby = newBaby(me, "豆豆", "2", "妈妈");
		Utils.saveSharedPreferences(app, "hasbaby", baby);
		entry(baby, me, "2024-03-01 09:00:00", "first");
		// The server's answer, holding just the entry first, is saved as the cache file before
		// more entries exist, so Home shows one cached row before refreshing.
		HttpUtils.saveJsonData(app, "fragmenttime_" + baby + ".txt", HttpUtils.getHttpJsonObject(
				"http://api.timeline.example/ios/time/get_baby_info.php?user_id=" + me + "&baby_id=" + baby));
		// Twenty-one more entries plus the two-photo one make 23, more than the first page of 20.
		for (int i = 1; i <= 21; i++) {
			entry(baby, me, String.format("2024-04-%02d 10:30:00", i), "day " + i);
		}
		entry(baby, me, "2024-05-02 08:15:00", "两张", "http://pics.example/a.jpg", "http://pics.example/b.jpg",
				"http://pics.example/c.jpg");
		// The newest entry gets a comment by the same user to check the comment line.
		String newest = server.where("entries", "content", "两张").get(0).getString("id");
		server.insert("comments", new JSONObject().put("entry_id", newest).put("user_id", me).put("content", "好看")
				.put("time", "2024-05-02 09:00:00"));

		Home home = home();
		View v = timeline(home);
		final XListView list = (XListView) v.findViewById(R.id.babyinfoXlistView);
		assertEquals(1, rows(list).getCount()); // the cached view, before the refresh
		assertEquals(View.GONE, v.findViewById(R.id.fragment_time_foreground_layout).getVisibility());

		// 600 ms of looper time let the delayed refresh start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(list).getCount() == 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, ((View) list.findViewById(R.id.xlistview_header_content).getParent()).getHeight()); // the pull header, closed
		assertEquals("豆豆", text(v, R.id.nickname));
		assertEquals("1位亲友", text(v, R.id.partersNum));
		assertEquals("邀请爸爸", text(v, R.id.tv2));
		View row = rows(list).getView(0, null, list);
		assertEquals("两张", text(row, R.id.title));
		// The entry's author is the signed-in user, so the row shows 我 instead of a relation.
		assertEquals("我", text(row, R.id.relationship));
		assertEquals("3", text(row, R.id.imageNum));
		assertEquals("我：好看", text(row, R.id.comment1));
		// Only the hour and minute of the entry time are shown.
		assertEquals("08:15", text(row, R.id.time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.pic2).getVisibility());

		// Clicking the footer loads the last three entries, 23 in all; first, the oldest, ends up
		// last.
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> rows(list).getCount() == 23);
		assertEquals("first", text(rows(list).getView(22, null, list), R.id.title));
	}

	@Test
	public void loadMoreStopsOnABrokenAnswer() throws Exception {
		me = signIn("device-1").getString("mama_id");
		String baby = newBaby(me, "乐乐", "1", "爸爸");
		Utils.saveSharedPreferences(app, "hasbaby", baby);
		for (int i = 1; i <= 21; i++) {
			entry(baby, me, String.format("2024-04-%02d 10:30:00", i), "day " + i);
		}
		Home home = home();
		final XListView list = (XListView) timeline(home).findViewById(R.id.babyinfoXlistView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(list).getCount() == 20);
		// From here, load-more answers carry ret 1 and no entries.
		server.route("more_baby_info.php", req -> new JSONObject().put("ret", "1"));
		final View footer = list.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		// The footer hint changes as soon as it is clicked, before the answer comes.
		assertEquals("正在加载...", text(footer, R.id.xlistview_footer_hint_textview));
		waitFor(() -> "查看更多".equals(text(footer, R.id.xlistview_footer_hint_textview)));
		// After the empty answer the hint returns and no rows are added.
		assertEquals(20, rows(list).getCount());
	}

	@Test
	public void backgroundBuiltInOrCroppedPictureIsSentAndComesBackOnRefresh() throws Exception {
		me = signIn("device-1").getString("mama_id");
		String baby = newBaby(me, "糖糖", "2", "妈妈");
		Utils.saveSharedPreferences(app, "hasbaby", baby);
		Home home = home();
		View v = timeline(home);
		final XListView list = (XListView) v.findViewById(R.id.babyinfoXlistView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		final String id = baby;
		// The header is clicked only after the refresh has saved the baby's permissions.
		waitFor(() -> "3".equals(Utils.getBabySharedPreferencesDefault(app, id, "baby_permissions", "")));

		v.findViewById(R.id.info_head_bg).performClick();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(InfoBgChange.class.getName(), open.getComponent().getClassName());
		InfoBgChange bg = Robolectric.buildActivity(InfoBgChange.class, open).setup().get();
		// img3 picks a built-in background, and the screen finishes within the idled 500 ms.
		bg.findViewById(R.id.img3).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(bg.isFinishing());
		shadowOf(home).receiveResult(open, shadowOf(bg).getResultCode(), shadowOf(bg).getResultIntent());
		final JSONObject row = server.find("babies", "id", baby);
		// The object from find is polled, so the server must update that same row.
		waitFor(() -> "3".equals(row.getString("type")));
		waitFor(() -> "更改背景成功".equals(ShadowToast.getTextOfLatestToast()));

		// a picture from the gallery, cropped to the file the crop intent names
		v.findViewById(R.id.info_head_bg).performClick();
		open = shadowOf(home).getNextStartedActivityForResult().intent;
		bg = Robolectric.buildActivity(InfoBgChange.class, open).setup().get();
		bg.findViewById(R.id.tv6).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list);
		// Item 0 of the dialog opens the gallery picker.
		items.performItemClick(null, 0, 0);
		Intent pick = shadowOf(bg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(bg).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop writes to the file named in EXTRA_OUTPUT; the test writes a 60 by 40 JPEG there
		// itself.
		File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream fos = new FileOutputStream(out);
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		// The crop result has no data, so the screen must read the picture from that file.
		shadowOf(bg).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(bg.isFinishing());
		shadowOf(home).receiveResult(open, shadowOf(bg).getResultCode(), shadowOf(bg).getResultIntent());
		// type 0 and a non-empty back_pic show the cropped picture was uploaded.
		waitFor(() -> "0".equals(row.getString("type")));
		assertTrue(row.getString("back_pic").length() > 0);

		// setHeaderHeight starts a refresh, after which the header info is saved per baby.
		list.setHeaderHeight();
		waitFor(() -> "0".equals(Utils.getBabySharedPreferencesDefault(app, id, "baby_type", "")));
		assertEquals(row.getString("back_pic"), Utils.getBabySharedPreferencesDefault(app, id, "baby_avatar_bg", ""));
	}

	@Test
	public void cameraBackgroundSurvivesARecreatedScreenAndNoCropAppIsNoCrash() throws Exception {
		// Mounted external storage lets the camera option go on to take a picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<InfoBgChange> ctl = Robolectric.buildActivity(InfoBgChange.class).setup();
		ctl.get().findViewById(R.id.tv6).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list)).performItemClick(null, 1, 1);
		Intent camera = shadowOf(ctl.get()).getNextStartedActivityForResult().intent;
		// the system drops the screen while the camera is in front and builds it anew on return
		InfoBgChange bg = ctl.recreate().get();
		// The result is handled by the rebuilt screen; the crop must use the camera's output file,
		// so that path outlives the recreation.
		bg.onActivityResult(13, Activity.RESULT_OK, null);
		Intent crop = shadowOf(bg).getNextStartedActivityForResult().intent;
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());

		// checkActivities(true) makes starting an intent no activity resolves throw, so no app can
		// take the crop.
		shadowOf(app).checkActivities(true);
		bg.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		// The crop failure ends in this toast instead of a crash.
		assertEquals("无法正常裁剪图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headerButtonsAndRowsOpenTheirScreensAndRelationInfoComesFirstWithoutARelation() throws Exception {
		me = signIn("device-1").getString("mama_id");
		String baby = newBaby(me, "朵朵", "2", "妈妈");
		Utils.saveSharedPreferences(app, "hasbaby", baby);
		entry(baby, me, "2024-03-01 09:00:00", "hello");
		Home home = home();
		View v = timeline(home);
		final XListView list = (XListView) v.findViewById(R.id.babyinfoXlistView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(list).getCount() == 1);

		v.findViewById(R.id.babyinfo).performClick();
		assertEquals(BabyInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		v.findViewById(R.id.babyHead_layout).performClick();
		assertEquals(BabyInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		v.findViewById(R.id.qin).performClick();
		assertEquals(FamilyParters.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		v.findViewById(R.id.invite_layout).performClick();
		Intent invite = shadowOf(home).getNextStartedActivity();
		assertEquals(InviteFriends.class.getName(), invite.getComponent().getClassName());
		// The invite screen is opened with invit_id 1.
		assertEquals(1, invite.getIntExtra("invit_id", 0));
		v.findViewById(R.id.cloudAlbum).performClick();
		assertEquals(TimeAlbum.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		touchUp(v.findViewById(R.id.album));
		assertEquals(PublishState.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		touchUp(v.findViewById(R.id.back_btn_layout));
		assertEquals(BabyList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		View row = rows(list).getView(0, null, list);
		// Position 1 is the first entry because the header sits at 0; the extras carry position 0
		// in the rows.
		list.performItemClick(row, 1, 0);
		Intent comment = shadowOf(home).getNextStartedActivity();
		assertEquals(TimeComment.class.getName(), comment.getComponent().getClassName());
		assertEquals(server.where("entries", "content", "hello").get(0).getString("id"), comment.getStringExtra("time_id"));
		assertEquals(baby, comment.getStringExtra("baby_id"));
		assertEquals("朵朵", comment.getStringExtra("baby_name"));
		assertEquals(me, comment.getStringExtra("user_id"));
		assertEquals(0, comment.getIntExtra("time_position", -1));

		// without a relation to the baby every button leads to RelationInfo first
		server.where("relations", "baby_id", baby).get(0).put("relate_id", "0");
		// Refreshing saves relate_id 0 for the baby, which the buttons then check.
		list.setHeaderHeight();
		final String id = baby;
		waitFor(() -> "0".equals(Utils.getBabySharedPreferencesDefault(app, id, "relate_id", "")));
		for (int button : new int[] { R.id.qin, R.id.babyinfo, R.id.invite_layout, R.id.cloudAlbum }) {
			v.findViewById(button).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(RelationInfo.class.getName(), next.getComponent().getClassName());
			// Each button passes the saved relate_id and the user id to RelationInfo.
			assertEquals("0", next.getStringExtra("get_reid"));
			assertEquals(me, next.getStringExtra("get_uid"));
		}
		list.performItemClick(row, 1, 0);
		assertEquals(RelationInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutABabyTheAddOrInviteScreenShows() throws Exception {
		// This device's user has no baby, so the fragment shows its add-or-invite layer.
		signIn("device-none");
		Home home = home();
		View v = timeline(home);
		assertEquals(View.VISIBLE, v.findViewById(R.id.fragment_time_foreground_layout).getVisibility());
		v.findViewById(R.id.addbaby_layout).performClick();
		Intent add = shadowOf(home).getNextStartedActivity();
		assertEquals(AddBaby.class.getName(), add.getComponent().getClassName());
		// AddBaby is opened with baby_id 0.
		assertEquals("0", add.getStringExtra("baby_id"));
		v.findViewById(R.id.addCode_layout).performClick();
		assertEquals(InputInvitationCode.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
