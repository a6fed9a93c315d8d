/*
 * Checks the messages tab of Home, its unread dot and SimpleService's background check against
 * message rows stored on the server through MessageRoutes.notify. Each test signs in a sender and
 * then the reader, stores messages for the reader, and opens Home on the messages tab. The list is
 * read through XListView, whose header and footer rows are subtracted before counting. The service
 * test sets the framework clock and the last_get_msg_time preference before each start, because
 * the service's decision depends on both.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.stub.MessageRoutes;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Messages tab, the unread dot and the background message check, against the server stand-in. */
public class MessageTest extends ServerTest {

	/**
	 * mama_id values of the signed-in reader and of the user who sent the messages.
	 */
	private String me, other;

	/** Another user and then me (signed in). */
	private void twoUsers() throws Exception {
		// Order matters: the second signIn leaves "me" as the signed-in user whose messages the
		// screens load.
		other = signIn("msg-other").getString("mama_id");
		me = signIn("msg-me").getString("mama_id");
	}

	private ActivityController<Home> messagesTab() {
		// The goto extra of 3 makes Home open on the messages tab.
		return Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("goto", 3)).setup();
	}

	/**
	 * Counts only message rows, leaving out XListView's header and footer.
	 */
	private int rows(XListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps row i of the list through the real adapter's row view. */
	private void tap(XListView list, int i) {
		// The row view is made by the adapter for that position, which is shifted by the header
		// count so i=0 is the first message; the click listener gets the same view, position and
		// id as a real tap.
		ListAdapter a = list.getAdapter();
		int pos = list.getHeaderViewsCount() + i;
		list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
	}

	/**
	 * 22 messages are paged 20 then 2; opening each kind marks it read, "all read" clears the rest
	 * and the dot, and the cached first page survives without the server.
	 */
	@Test
	public void messagesListPageOpenMarkReadAllReadAndCache() throws Exception {
		twoUsers();
		// 21 post replies p1..p21, stored before the time-entry message.
		for (int i = 1; i <= 21; i++) {
			MessageRoutes.notify(server, me, other, "post", "p" + i, "回复" + i);
		}
		// A time entry of baby b1 owned by me; its id is the target of the last message.
		JSONObject entry = server.insert("entries", new JSONObject().put("baby_id", "b1").put("user_id", me)
				.put("content", "今天").put("pics", new JSONArray().put("http://www.stub.example/a.jpg")));
		// The baby's nickname is kept in preferences, and the comment screen receives it as
		// baby_name.
		Utils.saveBabySharedPreferences(app, "b1", "baby_nickname", "小宝");
		MessageRoutes.notify(server, me, other, "time", entry.getString("id"), "好可爱");

		Home home = messagesTab().get();
		final XListView list = (XListView) home.findViewById(R.id.msgListView);
		// The first page holds 20 of the 22 messages.
		waitFor(() -> rows(list) == 20);
		// Clicking the footer's content view of the last list item loads the next page, bringing
		// the count to 22.
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> rows(list) == 22);

		// Row 0 is the newest message, the time-entry one stored last, so it opens TimeComment for
		// baby b1.
		tap(list, 0);
		Intent comment = shadowOf(home).getNextStartedActivity();
		assertEquals(TimeComment.class.getName(), comment.getComponent().getClassName());
		assertEquals(me, comment.getStringExtra("user_id"));
		assertEquals("b1", comment.getStringExtra("baby_id"));
		assertEquals(entry.getString("id"), comment.getStringExtra("time_id"));
		assertEquals("小宝", comment.getStringExtra("baby_name"));
		// Opening the row also marks that message read on the server, asynchronously.
		waitFor(() -> "1".equals(server.where("messages", "kind", "time").get(0).getString("read")));

		// Row 1 is the newest post reply, p21, and the intent carries both the post id and the
		// message id.
		tap(list, 1);
		Intent post = shadowOf(home).getNextStartedActivity();
		assertEquals(PostDetail.class.getName(), post.getComponent().getClassName());
		assertEquals("p21", post.getStringExtra("post_id"));
		String msgId = server.where("messages", "target", "p21").get(0).getString("id");
		assertEquals(msgId, post.getStringExtra("msg_id"));
		waitFor(() -> "1".equals(server.find("messages", "id", msgId).getString("read")));

		View control = home.findViewById(R.id.control_btn);
		// The control button acts on a full touch sequence, so DOWN and then UP are sent before
		// reading the popup.
		control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		// The popup's first button marks all messages read: no unread rows remain and the tab's
		// dot is hidden.
		pop.getContentView().findViewById(R.id.pop_btn1).performClick();
		waitFor(() -> "消息全部已读".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.where("messages", "read", "0").size());
		assertEquals(View.GONE, Home.fragment3_update.getVisibility());

		// without the server the first page comes from the cache
		StubServer.stop();
		// A new Home fills the list from what the earlier load cached, still 20 rows.
		final XListView cached = (XListView) messagesTab().get().findViewById(R.id.msgListView);
		waitFor(() -> rows(cached) == 20);
	}

	/**
	 * One unread message shows the dot. Marking it read alone does not hide the dot on resume,
	 * because the check is only redone once last_update_reddot_time is reset.
	 */
	@Test
	public void dotShowsWhileUnreadAndHidesWhenNoneAfterThePeriod() throws Exception {
		twoUsers();
		MessageRoutes.notify(server, me, other, "post", "p1", "回复");
		ActivityController<Home> home = messagesTab();
		waitFor(() -> Home.fragment3_update.getVisibility() == View.VISIBLE);
		// Values the dot check stores from the server's answer, read back as they are.
		assertEquals("60000", Utils.getSharedPreferences(app, "period_time"));
		assertEquals(1, Utils.readIntSharedPreferences(app, "bottom_tip_num", 0));

		server.where("messages", "user_id", me).get(0).put("read", "1");
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, Home.fragment3_update.getVisibility());
		// With the time of the last dot check reset to "0", the next resume fetches again, finds
		// no unread message and hides the dot.
		Utils.saveSharedPreferences(app, "last_update_reddot_time", "0");
		home.pause().resume();
		waitFor(() -> Home.fragment3_update.getVisibility() != View.VISIBLE);
		assertEquals(0, Utils.readIntSharedPreferences(app, "bottom_tip_num", -1));
	}

	/**
	 * Today at hour:minute:10.000 in local time, in milliseconds.
	 */
	private long today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 10);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * The intent Home uses to start SimpleService is reused twice: at 03:00 the service only moves
	 * the poll time, and at 10:00 it notifies the two unread messages.
	 */
	@Test
	public void serviceStartedByHomeWaitsTillSixThenNotifiesAndOpensMessages() throws Exception {
		twoUsers();
		MessageRoutes.notify(server, me, other, "post", "p1", "回复");
		MessageRoutes.notify(server, me, other, "family", "b1", "爸爸加入了");
		// Home starts SimpleService when it opens; that start intent is captured and reused.
		Intent start = shadowOf(messagesTab().get()).getNextStartedService();
		assertEquals(SimpleService.class.getName(), start.getComponent().getClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// 03:00 (the framework clock the service reads the hour from): only the stored poll time moves
		SystemClock.setCurrentTimeMillis(today(3, 0));
		// Yesterday at 22:47:10; 86400000 ms is one day.
		String old = String.valueOf(today(22, 47) - 86400000L);
		Utils.saveSharedPreferences(app, "last_get_msg_time", old);
		// Each run needs a new service built and started, with the clock and the stored poll time
		// set first.
		Robolectric.buildService(SimpleService.class, start).create().startCommand(0, 1);
		// From yesterday 22:47:10 the stored time must become today 05:47:10, seven hours later,
		// with no notification.
		String moved = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 05:47:10";
		waitFor(() -> moved.equals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(
				Utils.getSharedPreferences(app, "last_get_msg_time"))))));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(SimpleService.NOTIFY_ID));

		// 10:00, the check due: the two unread messages are notified, with sound
		SystemClock.setCurrentTimeMillis(today(10, 0));
		// The old poll time is restored so the second run sees the check as due.
		Utils.saveSharedPreferences(app, "last_get_msg_time", old);
		Robolectric.buildService(SimpleService.class, start).create().startCommand(0, 1);
		waitFor(() -> shadowOf(nm).getNotification(SimpleService.NOTIFY_ID) != null);
		Notification n = shadowOf(nm).getNotification(SimpleService.NOTIFY_ID);
		// Both unread messages, one post reply and one family message, are counted in the text.
		assertEquals("您有新的消息(2)", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertTrue(shadowOf(n.contentIntent).isImmutable()); // SDK 31+ refuses a PendingIntent without mutability
		// The notification's intent opens Home, and Home built from it shows the tab at index 2.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), open.getComponent().getClassName());
		Home home = Robolectric.buildActivity(Home.class, open).setup().get();
		assertEquals(2, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
	}
}
