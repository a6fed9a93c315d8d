/*
 * Robolectric tests for the forum: the circle list on Home's second tab, PostList screens and
 * PostDetail, run against ServerTest's stub server. post and reply seed content through
 * UploadUtil, the same upload path the app uses. Adapter counts on PostList include the XListView
 * header and footer, so a count of 3 means one post. rows() looks only at laid-out children that
 * carry a post id. Some checks stop the stub server partway through to drive the failure paths.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.bigimg.ImageShow;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The circle list, post lists and reading a post. */
public class ForumTest extends ServerTest {

	static final String API = "http://www.bbs-service.example/ios/api/";

	/** Publishes a post as the app does and returns its id. */
	static String post(String uid, String qid, String title, String content, List<String> pics) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("o_user_id", uid);
		p.put("qid", qid);
		p.put("title", title);
		p.put("content", content);
		return UploadUtil.upload("http://www.forum.example/ios/api/adr_post_one_test.php", p, pics)
				.getJSONObject("data").getString("id");
	}

	static void reply(String uid, String postId, String content, String toReply) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("o_user_id", uid);
		p.put("post_id", postId);
		p.put("to_reply_id", toReply);
		p.put("content", content);
		UploadUtil.upload(API + "adr_reply_add_v2.php", p, new ArrayList<String>());
	}

	/**
	 * The same value is sent as both jsonname and item_name. Tests pass a circle id under "qid".
	 */
	static Intent listIntent(String key, String value, String jsonname) {
		Intent i = new Intent();
		i.putExtra(key, value);
		i.putExtra("jsonname", jsonname);
		i.putExtra("item_name", jsonname);
		return i;
	}

	/** The post rows the list shows (header and footer left out). */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Only children currently laid out are counted, so rows scrolled off screen are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.ItemPostId) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString().trim();
	}

	@Test
	public void circleListIsCachedAndOpensACirclesPosts() throws Exception {
		JSONObject peer = signIn("quan-peer");
		// The peer and quan-1 share a birthday, so the same-birthday circle holds the peer's post
		// but not the other user's.
		server.find("users", "id", peer.getString("mama_id")).put("birthday", "1990-05-01");
		post(peer.getString("uid"), "10001", "同一天生日的妈妈", "我们是同一天生日的妈妈哦", null);
		post(signIn("quan-other").getString("uid"), "10001", "别的妈妈的帖子", "别的妈妈的帖子内容在这里", null);
		server.find("users", "id", signIn("quan-1").getString("mama_id")).put("birthday", "1990-05-01");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> home.findViewById(R.id.drag_list) != null);
		final ListView list = (ListView) home.findViewById(R.id.drag_list);
		waitFor(() -> list.getAdapter().getCount() == 14 && list.getChildCount() > 3);
		// The circle list is cached to circlelist.txt after loading.
		assertNotNull(HttpUtils.readJsonData(app, "circlelist.txt"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The first circle opens a web page given as a URL extra, not a PostList.
		assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").contains("bbs_list_top_v3.php"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		PostList sameDay = Robolectric.buildActivity(PostList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		final ListView rows = (ListView) sameDay.findViewById(R.id.listView1);
		// An adapter count of 3 means one post plus the header and footer.
		waitFor(() -> rows.getAdapter().getCount() == 3 && rows(rows).size() == 1);
		assertEquals("同一天生日的妈妈", title(rows(rows).get(0)));
		list.performItemClick(list.getChildAt(3), 3, 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PostList.class.getName(), next.getComponent().getClassName());
		// Row 3 is circle 10007, named 育儿交流.
		assertEquals("10007", next.getStringExtra("qid"));
		assertEquals("育儿交流", next.getStringExtra("item_name"));
	}

	@Test
	public void circlePostsPinnedFirstLoadMoreSwitchCircleAndMyLists() throws Exception {
		JSONObject author = signIn("list-author");
		String uid = author.getString("uid");
		String pinned = post(uid, "10001", "置顶的帖子标题", "这是一个置顶的帖子内容哦", null);
		// Setting top to "1" pins the post.
		server.find("posts", "id", pinned).put("top", "1");
		for (int i = 0; i < 21; i++) {
			post(uid, "10001", "怀孕的帖子" + i, "第" + i + "个帖子的内容写在这里", null);
		}
		post(uid, "10007", "育儿交流的帖子", "育儿交流的帖子内容写在这里", null);

		final PostList screen = Robolectric.buildActivity(PostList.class, listIntent("qid", "10001", "10001")).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// 23 entries are the pinned post and the 20 newest, plus the header and footer. Loading
		// more adds the one remaining post, for 24.
		waitFor(() -> rows(list).size() > 3 && list.getAdapter().getCount() == 23);
		assertEquals("置顶的帖子标题", title(rows(list).get(0)));
		assertEquals("怀孕的帖子20", title(rows(list).get(1)));
		screen.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> list.getAdapter().getCount() == 24);

		// a tap greys the row and opens the post
		View row = rows(list).get(1);
		list.performItemClick(row, list.getPositionForView(row), 0);
		// A tapped row turns wordgray2. Its post id is stored in yunqi_seleted_id.txt wrapped in
		// commas.
		assertEquals(app.getResources().getColor(R.color.wordgray2), ((TextView) row.findViewById(R.id.ItemTitle)).getCurrentTextColor());
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(PostDetail.class.getName(), open.getComponent().getClassName());
		assertTrue(Utils.readSelectIds(app, "yunqi_seleted_id.txt").contains("," + open.getStringExtra("post_id") + ","));

		// the circle popup switches circle
		screen.findViewById(R.id.top_selection).performClick();
		// The circle pop-up's list is private, so reflection reaches it to tap a circle.
		java.lang.reflect.Field f = PostList.class.getDeclaredField("mCircleListView");
		f.setAccessible(true);
		((ListView) f.get(screen)).performItemClick(null, 1, 0);
		waitFor(() -> list.getAdapter().getCount() == 3 && rows(list).size() == 1);
		assertEquals("育儿交流", screen.top_title.getText().toString());
		assertEquals("育儿交流的帖子", title(rows(list).get(0)));

		// an empty page turns load more off; switching back to a full circle turns it on again
		final View footer = screen.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		// A page that comes back empty hides the footer.
		waitFor(() -> footer.getVisibility() == View.GONE);
		screen.findViewById(R.id.top_selection).performClick();
		((ListView) f.get(screen)).performItemClick(null, 0, 0);
		waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// my posts from the "me" tab
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.publish_layout).performClick();
		Intent mine = shadowOf(home).getNextStartedActivityForResult().intent;
		PostList my = Robolectric.buildActivity(PostList.class, mine).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		final ListView myList = (ListView) my.findViewById(R.id.listView1);
		// 22 entries are 20 of the author's 23 posts plus the header and footer. The newest, the
		// 10007 post, comes first.
		waitFor(() -> myList.getAdapter().getCount() == 22);
		assertEquals("育儿交流的帖子", title(rows(myList).get(0)));
	}

	@Test
	public void anEmptyCachedListShowsNewRowsAndFailedLoadsStopSpinning() throws Exception {
		JSONObject author = signIn("empty-author");
		Robolectric.buildActivity(PostList.class, listIntent("qid", "10003", "10003")).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// "10003_time" is written once the empty page is cached.
		waitFor(() -> Utils.getSharedPreferences(app, "10003_time").length() > 0); // the empty page is cached
		post(author.getString("uid"), "10003", "第一个帖子标题", "第一个帖子的内容写在这里", null);
		PostList screen = Robolectric.buildActivity(PostList.class, listIntent("qid", "10003", "10003")).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listView1);
		// With the empty page cached, the list stays hidden until the new load brings a row.
		assertEquals(View.GONE, list.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.load_none).getVisibility());

		// with the server gone, load more and a first refresh stop and say so
		StubServer.stop();
		screen.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed load more, the footer hint goes back to 查看更多; after the failed refresh,
		// the header hint goes back to 下拉刷新.
		assertEquals("查看更多", text(screen, R.id.xlistview_footer_hint_textview));
		ShadowToast.reset();
		PostList fresh = Robolectric.buildActivity(PostList.class, listIntent("qid", "10005", "10005")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下拉刷新", text(fresh, R.id.xlistview_header_hint_textview));
	}

	private static String text(PostList screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void postShowsBlocksRepliesInThreeOrdersPicturesAndLinks() throws Exception {
		JSONObject author = signIn("view-author");
		String other = post(author.getString("uid"), "10001", "另一个帖子标题", "另一个帖子的内容写在这里", null);
		// The content is a line of text followed by a link to the other post.
		String id = post(author.getString("uid"), "10002", "母乳喂养的问题", "大家好，请看这个帖子\n"
				+ "http://app.example/yunqi/android5/qq_view.php?id=" + other, null);
		reply(author.getString("uid"), id, "楼主自己回复", "0");
		JSONObject reader = signIn("view-reader");
		for (int i = 1; i <= 24; i++) {
			reply(reader.getString("uid"), id, "回复" + i, "0");
		}
		// The picture is added straight to the stored post, so it renders as a third child of the
		// content.
		server.find("posts", "id", id).getJSONArray("pics").put("http://www.stub.example/stub/file?name=x.jpg");

		final PostDetail screen = Robolectric.buildActivity(PostDetail.class, new Intent().putExtra("post_id", id)).setup().get();
		final TextView more = (TextView) screen.postdetail_foot.findViewById(R.id.more);
		// The label appears once the first 20 of the 25 replies have loaded.
		waitFor(() -> more.getText().toString().equals("显示下20条回帖"));
		View head = screen.postdetail_head;
		assertEquals("母乳喂养的问题", ((TextView) head.findViewById(R.id.post_title)).getText().toString());
		assertEquals("来自母乳喂养", ((TextView) head.findViewById(R.id.post_from)).getText().toString());
		// 25 is the author's own reply plus the reader's 24.
		assertEquals("25", ((TextView) head.findViewById(R.id.reply_num)).getText().toString());
		LinearLayout content = (LinearLayout) head.findViewById(R.id.post_content);
		assertEquals(3, content.getChildCount());
		assertEquals(20, screen.adapter.getCount());
		more.performClick();
		waitFor(() -> screen.adapter.getCount() == 25);
		assertEquals("没有更多回帖", more.getText().toString());

		// head_nav2 puts the newest reply first, and head_nav3 shows only the author's replies.
		screen.head_nav2.performClick();
		waitFor(() -> screen.adapter.getCount() == 20);
		assertEquals("回复24", screen.reply_msg.get(0).getString("content"));
		screen.head_nav3.performClick();
		waitFor(() -> screen.adapter.getCount() == 1);
		assertEquals("楼主自己回复", screen.reply_msg.get(0).getString("content"));

		// a picture opens ImageShow, a post link opens that post
		((ImageView) content.getChildAt(2)).performClick();
		Intent image = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageShow.class.getName(), image.getComponent().getClassName());
		assertEquals("http://www.stub.example/stub/file?name=x.jpg", image.getStringExtra("url"));
		TextView link = (TextView) content.getChildAt(1);
		Spannable text = (Spannable) link.getText();
		// Taps the first clickable span in the link text, which opens the linked post by its id.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		assertEquals(other, shadowOf(screen).getNextStartedActivity().getStringExtra("post_id"));

		// a deleted post says so
		Robolectric.buildActivity(PostDetail.class, new Intent().putExtra("post_id", "999999")).setup();
		waitFor(() -> "此帖已删除".equals(ShadowToast.getTextOfLatestToast()));

		// a page of replies that fails to load can be asked for again
		screen.head_nav1.performClick();
		waitFor(() -> screen.adapter.getCount() == 20 && more.isClickable());
		StubServer.stop();
		more.performClick();
		waitFor(() -> more.isClickable());
		assertEquals("显示下20条回帖", more.getText().toString());
	}
}
