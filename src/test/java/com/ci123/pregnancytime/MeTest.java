/*
 * Drives the me tab of Home, the UserInfo profile screen and the AppSet settings screen, and
 * checks both what the screens show and what the server tables hold afterwards. Each test signs a
 * device in through signIn, builds its activities with Robolectric, clicks their views, and
 * follows started activities or dialogs by hand. Results that a real system would deliver are fed
 * back with receiveResult. Asynchronous work is awaited by polling with waitFor. The server's
 * users, posts, replies and collects rows are both the input and the proof of each edit.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.MyFragment;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.time.WheelView;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The "me" tab, my profile (UserInfo) and the settings (AppSet). */
public class MeTest extends ServerTest {

	/**
	 * Signed-in user's JSON as returned by signIn; openMeTab fills it, and the first test reads
	 * its mama_id and uid.
	 */
	private JSONObject me;

	/**
	 * Reads the users row whose id equals the qq_uid preference, so it always follows whoever is
	 * signed in now; it is looked up again on every call so it reflects edits made since.
	 */
	private JSONObject user() {
		return server.find("users", "id", Utils.getSharedPreferences(app, "qq_uid"));
	}

	/**
	 * Signs in first so the tab loads this user, then builds Home and switches to the fourth tab
	 * (index 3).
	 */
	private ActivityController<Home> openMeTab() throws Exception {
		me = signIn("me-device");
		// set by other screens (and earlier tests); a reload started here would race this test's own
		MyFragment.shouldReload = false;
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		((FragmentTabHost) home.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The tab at index 3 is registered under the tag "tab4"; waiting for its fragment makes
		// sure its views exist before any click.
		waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("tab4") != null);
		// Drains every activity Home started while setting up, so each later click() returns only
		// the activity that click started.
		while (shadowOf(home.get()).getNextStartedActivity() != null) {
		}
		return home;
	}

	/** Waits till the server holds an edit and the screen has handled its answer (the progress dialog gone). */
	private void saved(Callable<Boolean> stored) throws Exception {
		// Needs some dialog to have been shown before, since it calls isShowing on the latest one;
		// both the server check and the dismissal must hold at once, so the screen's reply
		// handling has also finished.
		waitFor(() -> stored.call() && !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Text of the TextView with that id, as a plain String for assertEquals.
	 */
	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when the click started no activity; tests use that to prove a row is inert.
	 */
	private Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Adds a row carrying only user_id; the counts on the me tab are the number of such rows per
	 * table.
	 */
	private void row(String table, String id) throws Exception {
		server.insert(table, new JSONObject().put("user_id", id));
	}

	/**
	 * Two posts, one reply and three collects are stored for the user, so the tab must show 2, 1
	 * and 3 once it reloads.
	 */
	@Test
	public void meTabShowsCountsOpensRowsAndReloads() throws Exception {
		ActivityController<Home> controller = openMeTab();
		Home home = controller.get();
		String id = me.getString("mama_id"), uid = me.getString("uid");
		row("posts", id);
		row("posts", id);
		row("replies", id);
		for (int i = 0; i < 3; i++) {
			row("collects", id);
		}
		// The tab copies this bind field into the qq_bind preference when it reloads, checked
		// below.
		server.find("users", "id", id).put("bind", "1"); // bound to QQ elsewhere
		Intent userInfo = click(home, R.id.myinfo_layout);
		assertEquals(UserInfo.class.getName(), userInfo.getComponent().getClassName());
		// A result of 1 carrying res=1 from UserInfo is what makes the tab fetch the user again;
		// without it the counts stay as first loaded.
		shadowOf(home).receiveResult(userInfo, 1, new Intent().putExtra("res", 1));
		waitFor(() -> "2".equals(text(home, R.id.publish_num)));
		assertEquals("1", text(home, R.id.reply_num));
		assertEquals("3", text(home, R.id.collect_num));
		// No nickname was ever set, so the tab shows the default made of the fixed prefix and the
		// uid.
		assertEquals("用户" + uid, text(home, R.id.myNickame));
		assertEquals("1", Utils.getSharedPreferences(app, "qq_bind"));

		// The view with id addBaby opens AppSet, while addbaby_layout below opens AddBaby.
		assertEquals(AppSet.class.getName(), click(home, R.id.addBaby).getComponent().getClassName());
		Intent add = click(home, R.id.addbaby_layout);
		assertEquals(AddBaby.class.getName(), add.getComponent().getClassName());
		// "0" as baby_id means a new baby rather than an edit of a stored one.
		assertEquals("0", add.getStringExtra("baby_id"));
		assertEquals(InputInvitationCode.class.getName(), click(home, R.id.inviteCode_layout).getComponent().getClassName());
		// rows[i] and lists[i] go together: the script name, the JSON key and the screen title
		// expected for that row.
		int[] rows = { R.id.publish_layout, R.id.reply_layout, R.id.collect_layout };
		String[][] lists = { { "user_post.php", "mypost", "我的帖子" }, { "user_reply.php", "myreply", "我的回复" },
				{ "adr_collect_list.php", "collect", "我的收藏" } };
		for (int i = 0; i < rows.length; i++) {
			Intent list = click(home, rows[i]);
			assertEquals(PostList.class.getName(), list.getComponent().getClassName());
			// Each list URL ends in its script, site=2 and the user's uid, so PostList loads only
			// this user's items.
			assertTrue(list.getStringExtra("url").endsWith(lists[i][0] + "?site=2&o_user_id=" + uid));
			assertEquals(lists[i][1], list.getStringExtra("jsonname"));
			assertEquals(lists[i][2], list.getStringExtra("item_name"));
		}

		// a post written elsewhere sets shouldReload; the tab reloads when it shows again
		row("posts", id);
		// The fourth post exists only on the server; the count moves from 2 to 3 only because
		// shouldReload makes the resumed tab fetch again.
		MyFragment.shouldReload = true;
		controller.pause().resume();
		waitFor(() -> "3".equals(text(home, R.id.publish_num)));
	}

	/**
	 * Each profile field is edited through its dialog or picker and must reach the server row, the
	 * UserInfo screen and finally the me tab.
	 */
	@Test
	public void profileEditsAreSentAndShownInTheMeTab() throws Exception {
		Home home = openMeTab().get();
		// Built from the very intent the me tab started, so UserInfo sees the same extras it would
		// in the app.
		UserInfo info = Robolectric.buildActivity(UserInfo.class, click(home, R.id.myinfo_layout)).setup().get();
		ShadowActivity shadow = shadowOf(info);

		info.findViewById(R.id.myNickname_layout).performClick();
		// The nickname row opens a MyDialog with an edit field.
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.my_dialog_edit)).setText("豆豆妈");
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Waits for the users row to hold the new nickname and for the progress dialog to close.
		saved(() -> "豆豆妈".equals(user().getString("nickname")));

		info.findViewById(R.id.mySex_layout).performClick();
		ListView sexes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list);
		// Item 0 of the sex list is stored as "1" and shown with the label asserted below.
		sexes.performItemClick(null, 0, sexes.getItemIdAtPosition(0));
		saved(() -> "1".equals(user().getString("sex")));
		assertEquals("男", text(info, R.id.mySex));

		// The year wheel starts at 1950, so index 40 is 1990; month index 4 is 05 and day index 19
		// is 20, giving 1990-05-20.
		info.findViewById(R.id.myBirthday_layout).performClick();
		dialog = (MyDialog) ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.my_dialog_year)).setCurrentItem(1990 - 1950);
		((WheelView) dialog.findViewById(R.id.my_dialog_month)).setCurrentItem(4);
		((WheelView) dialog.findViewById(R.id.my_dialog_day)).setCurrentItem(19);
		dialog.findViewById(R.id.dialog_ok).performClick();
		saved(() -> "1990-05-20".equals(user().getString("birthday")));
		assertEquals("1990-05-20", text(info, R.id.myBirthday));

		// the area picker: a province, then one of its cities
		Intent area = click(info, R.id.myArea_layout);
		// The picker is run from the intent UserInfo started.
		Activity picker = Robolectric.buildActivity(GetAddressInfoActivity.class, area).setup().get();
		ListView places = (ListView) picker.findViewById(R.id.address_list);
		// The first click picks the province at row 0; the list then shows its cities and row 3 is
		// picked from those.
		places.performItemClick(null, 0, 0);
		places.performItemClick(null, 3, 3);
		// Forwards the picker's own result code and intent to UserInfo, as the system would when
		// the picker finishes.
		shadow.receiveResult(area, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		saved(() -> "海淀区".equals(user().getString("city")));
		assertEquals("北京", user().getString("province"));
		assertEquals("北京 海淀区", text(info, R.id.myArea));

		// the avatar: a picture from the album, then the crop screen's bitmap
		info.findViewById(R.id.myHead_layout).performClick();
		// The avatar row offers ways to get a picture; item 0 starts an ACTION_PICK album pick.
		ListView ways = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list);
		ways.performItemClick(null, 0, 0);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked URI must come back as the data of the crop request that UserInfo starts next.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadow.getNextStartedActivity();
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap under "data"; UserInfo uploads it and the users row
		// gets a non-empty avatar.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		saved(() -> user().getString("avatar").length() > 0);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// Leaving UserInfo after edits sets result code 1, which the me tab needs in order to
		// reload.
		info.onBackPressed();
		assertEquals(1, shadow.getResultCode());
		// Hands that result to Home by hand; the tab then shows the new nickname and stores avatar
		// and sex in preferences.
		shadowOf(home).receiveResult(new Intent(home, UserInfo.class), 1, shadow.getResultIntent());
		waitFor(() -> "豆豆妈".equals(text(home, R.id.myNickame)));
		assertEquals(user().getString("avatar"), Utils.getSharedPreferences(app, "my_avatar"));
		assertEquals("1", Utils.getSharedPreferences(app, "my_sex"));
	}

	/**
	 * A whitespace-only nickname and a birthday in next year are both refused before anything is
	 * sent.
	 */
	@Test
	public void emptyNicknameAndFutureBirthdayAreRefused() throws Exception {
		signIn("me-refuse");
		UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
		info.findViewById(R.id.myNickname_layout).performClick();
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.my_dialog_edit)).setText("  ");
		// Two spaces count as empty, so only the toast appears and the server keeps the default
		// nickname.
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals("昵称不可为空，请重新输入", ShadowToast.getTextOfLatestToast());

		info.findViewById(R.id.myBirthday_layout).performClick();
		dialog = (MyDialog) ShadowDialog.getLatestDialog();
		WheelView year = (WheelView) dialog.findViewById(R.id.my_dialog_year);
		// Index = year - 1950, as above; the current year plus one is always later than today.
		year.setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) + 1 - 1950);
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals("您的生日不可晚于今天哦~", ShadowToast.getTextOfLatestToast());
		// A refused birthday leaves the field empty.
		assertEquals("", text(info, R.id.myBirthday));

		info.onBackPressed();
		// With nothing saved, the result intent carries res=0, so the me tab would not reload.
		assertEquals(0, shadowOf(info).getResultIntent().getIntExtra("res", -1));
		assertTrue(user().getString("nickname").startsWith("用户"));
		assertEquals("", user().getString("birthday"));
	}

	/**
	 * One picture is loaded into the disk cache so AppSet has a size to show and clear; the same
	 * screen's rows are then checked for what they start.
	 */
	@Test
	public void settingsShowCacheAndOpenTheirPages() throws Exception {
		JSONObject json = signIn("me-settings");
		// the loader is a singleton made with an earlier test's application (and its cache dir)
		java.lang.reflect.Field loader = ImageLoaderNew.class.getDeclaredField("instance");
		// Clearing the static instance field makes getInstance below build a new loader for this
		// test's application.
		loader.setAccessible(true);
		loader.set(null, null);
		// A 5000-byte file stored on the server and fetched through the loader into its bitmap
		// cache.
		String picture = server.storeFile(new byte[5000], ".jpg");
		ImageLoaderNew.getInstance(app).displayImage(picture, new android.widget.ImageView(app), R.drawable.addbaby_info_default_head,
				false, false, 0);
		final File dir = Utils.getDiskCacheDir(app, "bitmap");
		// the journal's CLEAN line is written after the file, and only then does the cache count it
		final File journal = new File(dir, "journal");
		// Both conditions are needed: the data file ending in ".0" and the CLEAN entry in the
		// journal.
		waitFor(() -> dir.list() != null && String.join(",", dir.list()).contains(".0")
				&& journal.exists() && new String(Files.readAllBytes(journal.toPath()), "UTF-8").contains("CLEAN "));
		// This stored latest version makes the new-version row visible below; the next test shows
		// an equal version hides it.
		Utils.saveSharedPreferences(app, "latest_version", "3.3.0");

		AppSet set = Robolectric.buildActivity(AppSet.class).setup().get();
		assertEquals("用户ID：" + json.getString("uid"), text(set, R.id.user_id));
		assertEquals("版本：" + Utils.getVersionName(app), text(set, R.id.app_id));
		// The cache size read when AppSet opens, after the single cached picture.
		assertEquals("4 Kb", text(set, R.id.size));
		// Clearing runs in the background; the toast marks its end, after which the size reads 0
		// and the cache directory is empty.
		set.findViewById(R.id.size_box).performClick();
		waitFor(() -> "缓存清除完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0 Kb", text(set, R.id.size));
		assertEquals(0, dir.list().length);

		Intent bind = click(set, R.id.bindQQ);
		assertEquals(QQLogin.class.getName(), bind.getComponent().getClassName());
		assertEquals("appset_qqbind", bind.getStringExtra("from"));
		// The bind URL must hit login_time_bind.php and end with the signed-in uid.
		assertTrue(bind.getStringExtra("url").contains("login_time_bind.php?") && bind.getStringExtra("url").endsWith("&uid=" + json.getString("uid")));

		Intent contact = click(set, R.id.connect);
		assertEquals("联系客服", contact.getStringExtra("title"));
		// Opening the contact intent in MyWebView proves it loads the contact page and shows the
		// title passed in.
		MyWebView web = Robolectric.buildActivity(MyWebView.class, contact).setup().get();
		assertEquals("http://app.example/yunqi/ios2/contact.php",
				shadowOf((WebView) web.findViewById(R.id.my_web_view)).getLastLoadedUrl());
		assertEquals("联系客服", text(web, R.id.top_title));

		Intent invite = click(set, R.id.invite_friends);
		assertEquals(InviteFriends.class.getName(), invite.getComponent().getClassName());
		// The invite row passes 100 as invit_id.
		assertEquals(100, invite.getIntExtra("invit_id", 0));

		assertEquals(View.VISIBLE, set.findViewById(R.id.new_version_log).getVisibility());
		assertEquals("http://app.example/yunqi/m/down.php", click(set, R.id.new_version).getDataString());

		// With no market app known, the market intent is still started at first; once
		// checkActivities(true) requires a matching activity, nothing starts and the screen shows
		// its error toast.
		assertEquals("market://details?id=" + app.getPackageName(), click(set, R.id.remark).getDataString());
		shadowOf(app).checkActivities(true);
		assertNull(click(set, R.id.remark));
		assertEquals("市场无法打开!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * When the stored latest version equals the app's own, the new-version row is hidden and does
	 * nothing; a qq_bind of "1" hides the bind row.
	 */
	@Test
	public void currentVersionHidesTheNewVersionRow() throws Exception {
		signIn("me-version");
		Utils.saveSharedPreferences(app, "latest_version", Utils.getVersionName(app));
		Utils.saveSharedPreferences(app, "qq_bind", "1");
		AppSet set = Robolectric.buildActivity(AppSet.class).setup().get();
		assertEquals(View.GONE, set.findViewById(R.id.new_version_log).getVisibility());
		assertNull(click(set, R.id.new_version));
		assertEquals(View.GONE, set.findViewById(R.id.bindQQ).getVisibility());
	}
}
