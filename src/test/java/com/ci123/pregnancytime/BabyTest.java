/*
 * Robolectric tests for the baby screens, run against the stub server that ServerTest provides
 * along with signIn, waitFor, server and app. Each test seeds users and babies on that server,
 * stores the current baby id under the "hasbaby" preference, then builds activities and clicks
 * their views. The main looper is advanced by hand so that the screens' posted work runs. Each
 * test ends by checking both what the screen shows and what the server tables and preferences now
 * hold.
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import static com.ci123.pregnancytime.TimelineTest.newBaby;
import static com.ci123.pregnancytime.TimelineTest.rows;
import static com.ci123.pregnancytime.TimelineTest.text;
import static com.ci123.pregnancytime.TimelineTest.timeline;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The babies: the list (switch, delete, add), adding one, and viewing and editing one. */
public class BabyTest extends ServerTest {

	/**
	 * Taps row `position` in the list inside the most recent dialog, which is how this app's
	 * pop-up menus are answered. A fresh row view is built with getView because performItemClick
	 * needs one, and the id passed is the position itself.
	 */
	private static void chooseItem(int position) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	/**
	 * Opens BabyList and runs 600 ms of the main looper's queued work so the list's load starts.
	 * It then polls until the list holds `count` rows, so `count` must match the babies the server
	 * holds for the signed-in user or the wait never succeeds.
	 */
	private BabyList babyList(final int count) throws Exception {
		final BabyList list = Robolectric.buildActivity(BabyList.class).setup().get();
		final XListView view = (XListView) list.findViewById(R.id.babyListView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(view).getCount() == count);
		return list;
	}

	@Test
	public void babyListSwitchesDeletesAndAdds() throws Exception {
		// mama_id is the server's user id, which newBaby needs to make the user the owner of each
		// baby.
		String me = signIn("device-1").getString("mama_id");
		String a = newBaby(me, "大宝", "2", "妈妈");
		String b = newBaby(me, "二宝", "2", "妈妈");
		// The timeline opens whichever baby id "hasbaby" holds, so 大宝 shows first.
		Utils.saveSharedPreferences(app, "hasbaby", a);
		ActivityController<Home> homeCtl = Robolectric.buildActivity(Home.class).setup();
		View v = timeline(homeCtl.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> "大宝".equals(text(v, R.id.nickname)));

		// a tap makes that baby current, and the timeline reloads it
		BabyList list = babyList(2);
		XListView rows = (XListView) list.findViewById(R.id.babyListView);
		View second = rows(rows).getView(1, null, rows);
		assertEquals("二宝", text(second, R.id.nickname));
		// Data row 1 is clicked as list position 2 with id 1, the same pairing the long press
		// below uses.
		rows.performItemClick(second, 2, 1);
		assertEquals(b, Utils.getSharedPreferences(app, "hasbaby"));
		assertTrue(list.isFinishing());
		// Pausing and resuming Home makes the timeline read "hasbaby" again and reload the chosen
		// baby.
		homeCtl.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> "二宝".equals(text(v, R.id.nickname)));

		// a long press deletes the current baby; the timeline then gets the other one from the server
		list = babyList(2);
		rows = (XListView) list.findViewById(R.id.babyListView);
		second = rows(rows).getView(1, null, rows);
		// A long press on the current baby opens a menu, and item 0 of that menu deletes the baby.
		rows.getOnItemLongClickListener().onItemLongClick(rows, second, 2, 1);
		chooseItem(0);
		assertEquals(1, rows(rows).getCount());
		// Right after the current baby is deleted, "hasbaby" holds "1" until the timeline asks the
		// server which baby to show next.
		assertEquals("1", Utils.getSharedPreferences(app, "hasbaby"));
		// The deletion reaches the server asynchronously, so the test waits until b's relation row
		// is gone before reloading.
		waitFor(() -> server.where("relations", "baby_id", b).isEmpty());
		homeCtl.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> a.equals(Utils.getSharedPreferences(app, "hasbaby")) && "大宝".equals(text(v, R.id.nickname)));

		// the menu opens AddBaby or the invite code screen
		list.findViewById(R.id.addBaby).performClick();
		chooseItem(0);
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(AddBaby.class.getName(), add.getComponent().getClassName());
		// A baby_id of "0" tells AddBaby to create a new baby rather than edit one.
		assertEquals("0", add.getStringExtra("baby_id"));
		list.findViewById(R.id.addBaby).performClick();
		chooseItem(1);
		assertEquals(InputInvitationCode.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addBabyChecksItsFieldsThenCreatesIt() throws Exception {
		signIn("device-add");
		final AddBaby add = Robolectric.buildActivity(AddBaby.class, new Intent().putExtra("baby_id", "0")).setup().get();
		View create = add.findViewById(R.id.addBaby);
		// The checks run before any request, in a fixed order: nickname, then birthday, then
		// relation. Each tap stops at the first field still missing.
		create.performClick();
		assertEquals("您还未给宝宝起小名哦~", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.nickname)).setText("小米");
		create.performClick();
		assertEquals("您还未设置宝宝生日哦~", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.birthday_layout).performClick();
		// Confirming the date dialog without changing it sets today's date, formatted the same way
		// as the assertion below.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, text(add.getWindow().getDecorView(), R.id.birthday));
		create.performClick();
		assertEquals("您还未设置和宝宝的关系哦~", ShadowToast.getTextOfLatestToast());
		// None of the three rejected taps sent anything to the server.
		assertTrue(server.table("babies").isEmpty());

		add.findViewById(R.id.relation_layout).performClick();
		Intent rel = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(RelationList.class.getName(), rel.getComponent().getClassName());
		// Request code 11 is the one AddBaby handles for RelationList's answer. The extras carry
		// the chosen relation id "2" (mother) and its names.
		shadowOf(add).receiveResult(rel, 11, new Intent().putExtra("relationNickname", "米妈")
				.putExtra("relationName", "妈妈").putExtra("relationId", "2"));
		add.findViewById(R.id.rd_boy).performClick();
		// The head picker's item 0 starts a gallery pick. Its result leads AddBaby to start a
		// crop, and the crop's "data" bitmap becomes the avatar.
		add.findViewById(R.id.head_layout).performClick();
		chooseItem(0);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(add).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));

		create.performClick();
		waitFor(() -> add.isFinishing());
		JSONObject baby = server.find("babies", "name", "小米");
		assertEquals(today, baby.getString("birthday"));
		// Choosing rd_boy is saved as sex "1".
		assertEquals("1", baby.getString("sex"));
		assertTrue(baby.getString("avatar").length() > 0);
		JSONObject relation = server.find("relations", "baby_id", baby.getString("id"));
		assertEquals("2", relation.getString("relate_id"));
		// The creator of a baby gets permissions "3".
		assertEquals("3", relation.getString("permissions"));
		assertEquals(baby.getString("id"), Utils.getSharedPreferences(app, "hasbaby"));
		assertEquals(baby.getString("invite_id"), Utils.getBabySharedPreferencesDefault(app, baby.getString("id"), "baby_invite_id", ""));
		// "add_success" = 1 tells the calling screen that a baby was created.
		assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("add_success", 0));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addBabyRetriedAfterANetworkFailureStillSendsThePhoto() throws Exception {
		signIn("device-retry");
		final AddBaby add = Robolectric.buildActivity(AddBaby.class, new Intent().putExtra("baby_id", "0")).setup().get();
		((EditText) add.findViewById(R.id.nickname)).setText("小米");
		add.findViewById(R.id.birthday_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		add.findViewById(R.id.relation_layout).performClick();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, 11, new Intent()
				.putExtra("relationNickname", "米妈").putExtra("relationName", "妈妈").putExtra("relationId", "2"));
		// Hands a cropped bitmap straight to onActivityResult with request code 14, skipping the
		// picker and crop screens.
		add.onActivityResult(14, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));

		// With the server down, the first submit fails and shows the network toast.
		StubServer.stop();
		add.findViewById(R.id.addBaby).performClick();
		waitFor(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The restarted server starts out empty, so the device signs in again before the retry.
		server = StubServer.start();
		signIn("device-retry");
		add.findViewById(R.id.addBaby).performClick();
		waitFor(() -> add.isFinishing());
		// A non-empty avatar on the retried baby shows the photo was kept across the failed
		// attempt.
		assertTrue(server.find("babies", "name", "小米").getString("avatar").length() > 0);
	}

	@Test
	public void babyInfoEditsThroughAddBabyOnlyWithPermission3() throws Exception {
		String me = signIn("device-1").getString("mama_id");
		final String baby = newBaby(me, "圆圆", "1", "爸爸");
		Utils.saveSharedPreferences(app, "hasbaby", baby);
		Utils.saveBabySharedPreferences(app, baby, "baby_nickname", "圆圆");
		Utils.saveBabySharedPreferences(app, baby, "baby_birthday", "2024-01-10");
		Utils.saveBabySharedPreferences(app, baby, "baby_sex", "1");
		// Permission "3" is what shows the edit button on BabyInfo.
		Utils.saveBabySharedPreferences(app, baby, "baby_permissions", "3");
		BabyInfo info = Robolectric.buildActivity(BabyInfo.class).setup().get();
		View root = info.getWindow().getDecorView();
		assertEquals("圆圆", text(root, R.id.nickname));
		assertEquals("2024-01-10", text(root, R.id.birthday));
		// Sex "1" is shown as 男, and "2" is shown as 女 after the edit.
		assertEquals("男", text(root, R.id.sex_name));

		info.findViewById(R.id.edit_baby).performClick();
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(baby, edit.getStringExtra("baby_id"));
		final AddBaby add = Robolectric.buildActivity(AddBaby.class, edit).setup().get();
		assertEquals("圆圆", ((EditText) add.findViewById(R.id.nickname)).getText().toString());
		// The relation row is hidden when an existing baby is edited.
		assertEquals(View.GONE, add.findViewById(R.id.relation_layout).getVisibility());
		((EditText) add.findViewById(R.id.nickname)).setText("团团");
		add.findViewById(R.id.rd_girl).performClick();
		add.findViewById(R.id.addBaby).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("团团", server.find("babies", "id", baby).getString("name"));
		assertEquals("2", server.find("babies", "id", baby).getString("sex"));
		// Passes AddBaby's result back to BabyInfo, which then redisplays the edited name and sex.
		shadowOf(info).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("团团", text(root, R.id.nickname));
		assertEquals("女", text(root, R.id.sex_name));

		// Empties the queue of started activities so that the assertNull below sees only what the
		// nickname tap starts.
		while (shadowOf(info).getNextStartedActivity() != null) {
		}
		// With permission "1", edit_baby is hidden and tapping the nickname starts nothing.
		Utils.saveBabySharedPreferences(app, baby, "baby_permissions", "1");
		info = Robolectric.buildActivity(BabyInfo.class).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.edit_baby).getVisibility());
		info.findViewById(R.id.nickname).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
