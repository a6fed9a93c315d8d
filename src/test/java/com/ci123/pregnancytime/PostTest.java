/*
 * Exercises PostDetail replies, quick actions and collecting, PostShare, and publishing through
 * PostPublishNew and PostSuccess. Posts and replies are seeded with ForumTest.post and
 * ForumTest.reply, after which signIn switches to the acting user. Screens are opened with
 * Robolectric and checked against the replies, posts, collects and messages tables. Private fields
 * of PostDetail are read by reflection. The tall 2000dp screen keeps many list rows laid out, so
 * getChildAt can reach them.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.mywidget.PostPopView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Replying, quick actions, sharing and publishing a post. */
@Config(qualifiers = "w360dp-h2000dp")
public class PostTest extends ServerTest {

	/**
	 * Opens a post, passing iscollect only when given, and waits until the adapter is set and more
	 * than one child is laid out, so rows can be reached by getChildAt.
	 */
	private PostDetail open(String postId, String collect) throws Exception {
		Intent i = new Intent().putExtra("post_id", postId);
		if (collect != null) {
			i.putExtra("iscollect", collect);
		}
		final PostDetail screen = Robolectric.buildActivity(PostDetail.class, i).setup().get();
		waitFor(() -> screen.listview.getAdapter() != null && screen.listview.getChildCount() > 1);
		return screen;
	}

	/**
	 * Sends only an ACTION_UP, which is enough for views that act on release, then runs what that
	 * posted to the main looper.
	 */
	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a 40x30 JPEG at quality 90 to the file, creating its directories, and returns its
	 * absolute path.
	 */
	private static String jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Reads PostDetail's private postPopView, whose btn1 toggles collecting.
	 */
	private static PostPopView pop(PostDetail screen) throws Exception {
		java.lang.reflect.Field f = PostDetail.class.getDeclaredField("postPopView");
		f.setAccessible(true);
		return (PostPopView) f.get(screen);
	}

	/**
	 * Reads the private img_path, which is null once the reply's picture has been dropped.
	 */
	private static Object picture(PostDetail screen) throws Exception {
		java.lang.reflect.Field f = PostDetail.class.getDeclaredField("img_path");
		f.setAccessible(true);
		return f.get(screen);
	}

	/**
	 * Opens Home on the tab at index 3, clicks a row there and returns the intent started for a
	 * result, to build the list from it.
	 */
	private Intent fromMyTab(int layoutId) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(layoutId).performClick();
		return shadowOf(home).getNextStartedActivityForResult().intent;
	}

	/**
	 * A reader replies with an emoticon and a camera picture, then with a quote of the first
	 * reply; short text is refused; reopening shows all of it.
	 */
	@Test
	public void replyWithEmoticonPictureAndQuoteIsSentAndStays() throws Exception {
		JSONObject author = signIn("reply-author");
		// The author posts in circle 10001 and adds one first reply, then the reader signs in.
		String id = ForumTest.post(author.getString("uid"), "10001", "求助宝宝湿疹", "宝宝脸上长了湿疹怎么办呢", null);
		ForumTest.reply(author.getString("uid"), id, "楼主先说两句", "0");
		JSONObject reader = signIn("reply-reader");
		PostDetail screen = open(id, null);

		// text with an emoticon and a camera picture
		screen.reply_tip.performClick();
		screen.pub_content.setText("谢谢分享");
		// The cursor is set after the four characters so the emoticon is inserted at the end.
		screen.pub_content.setSelection(4);
		screen.findViewById(R.id.pub_face).performClick();
		((GridView) screen.ll_facechoose.getChildAt(0)).performItemClick(null, 0, 0);
		// The emoticon goes into the text field as one ImageSpan.
		assertEquals(1, screen.pub_content.getText().getSpans(0, 10, ImageSpan.class).length);
		// External storage is reported mounted before the picture chooser is opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.pub_img.performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list);
		items.performItemClick(null, 0, 0);
		// The camera writes to the EXTRA_OUTPUT file, so the test writes a JPEG there and returns
		// RESULT_OK with no data.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		touch(screen.pub_reply);
		// The reply shows at once in my_reply_list, while the upload continues in the background.
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, screen.my_reply_list.getChildCount());
		// the upload thread ends by dropping the picture, after the server has answered
		waitFor(() -> server.where("replies", "post_id", id).size() == 2 && picture(screen) == null);
		JSONObject sent = server.where("replies", "post_id", id).get(1);
		// The emoticon span is stored as its bracketed text token after the typed words.
		assertEquals("谢谢分享[微笑]", sent.getString("content"));
		assertTrue(sent.getString("pic").length() > 0);
		// Replying to the author's post leaves one message for the author.
		assertEquals(1, server.where("messages", "user_id", author.getString("mama_id")).size());

		// a quote of the first reply shows under it
		View row = screen.listview.getChildAt(1);
		// Row 1 holds the first reply; its reply button starts a quote of it.
		row.findViewById(R.id.btn_reply).performClick();
		screen.pub_content.setText("同意楼主的看法");
		touch(screen.pub_reply);
		shadowOf(Looper.getMainLooper()).idle();
		// The quoted reply appears under that row in part3.
		assertEquals(View.VISIBLE, screen.listview.getChildAt(1).findViewById(R.id.part3).getVisibility());
		assertTrue(screen.adapter.getView(0, null, screen.listview).findViewById(R.id.btn_reply).performClick());
		screen.up_list_id = -1;
		screen.up_reply_id = "0";
		waitFor(() -> server.where("replies", "post_id", id).size() == 3);
		// The third stored reply points through to_reply_id at the first stored reply.
		assertEquals(server.where("replies", "post_id", id).get(0).getString("id"),
				server.where("replies", "post_id", id).get(2).getString("to_reply_id"));

		// under 2 characters without a picture is refused
		screen.pub_content.setText("好");
		touch(screen.pub_reply);
		// One character without a picture is under the 2-character minimum, so nothing is sent.
		assertEquals("回复内容不能少于2个字", ShadowToast.getTextOfLatestToast());

		// on reload the replies are there, the emoticon as a picture and the quote with its reply
		PostDetail again = open(id, null);
		// Three replies: the seeded one, the emoticon reply and the quote.
		waitFor(() -> again.adapter.getCount() == 3);
		TextView text = (TextView) again.listview.getChildAt(2).findViewById(R.id.text1);
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		// Row 3 shows the quoted text of the seeded reply in text2.
		assertEquals("楼主先说两句", ((TextView) again.listview.getChildAt(3).findViewById(R.id.text2)).getText().toString());
		assertEquals(3, server.where("replies", "post_id", id).size());
	}

	/**
	 * A reply started on a linked post and then left must not change where the next reply on the
	 * first post goes.
	 */
	@Test
	public void aReplyAfterALinkedPostGoesToTheFirstPostAsWritten() throws Exception {
		JSONObject author = signIn("link-author");
		String linked = ForumTest.post(author.getString("uid"), "10001", "被链接的帖子", "被链接的帖子内容写在这里", null);
		ForumTest.reply(author.getString("uid"), linked, "链接帖的回复", "0");
		// The content holds a qq_view.php link whose id is the linked post.
		String id = ForumTest.post(author.getString("uid"), "10001", "带链接的帖子", "请大家看看这个帖子\n"
				+ "http://app.example/yunqi/android5/qq_view.php?id=" + linked, null);
		signIn("link-reader");
		PostDetail screen = open(id, null);
		TextView link = (TextView) ((LinearLayout) screen.postdetail_head.findViewById(R.id.post_content)).getChildAt(1);
		Spannable text = (Spannable) link.getText();
		// Clicks the link span in the second child of post_content; the intent started carries the
		// linked post's id.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		assertEquals(linked, shadowOf(screen).getNextStartedActivity().getStringExtra("post_id"));
		PostDetail next = open(linked, null);
		// The linked screen's quote is left unsent when going back.
		next.listview.getChildAt(1).findViewById(R.id.btn_reply).performClick(); // begun there, then left
		next.onBackPressed();

		screen.reply_tip.performClick();
		((EditText) screen.findViewById(R.id.pub_content)).setText("谢谢楼主的分享");
		touch(screen.pub_reply);
		waitFor(() -> server.where("replies", "post_id", id).size() == 1);
		assertEquals("谢谢楼主的分享", server.where("replies", "post_id", id).get(0).getString("content"));
		// The reply lands on the first post as a plain reply, to_reply_id "0", not as a quote from
		// the other screen.
		assertEquals("0", server.where("replies", "post_id", id).get(0).getString("to_reply_id"));
	}

	/**
	 * A quick face reply, the per-day limit, collecting and uncollecting, and deleting by the
	 * author only.
	 */
	@Test
	public void quickRepliesCollectToggleAndDeleteOwnPost() throws Exception {
		JSONObject author = signIn("quick-author");
		String id = ForumTest.post(author.getString("uid"), "10005", "今天的心情不错", "今天天气很好心情也很好哦", null);
		JSONObject reader = signIn("quick-reader");
		PostDetail screen = open(id, null);
		// face1 sends its emoticon text as a reply and sets day_reply_num to "1".
		screen.postdetail_head.findViewById(R.id.face1).performClick();
		waitFor(() -> "1".equals(Utils.getSharedPreferences(app, "day_reply_num")));
		assertEquals("[微笑]", server.where("replies", "post_id", id).get(0).getString("content"));
		Utils.saveSharedPreferences(app, "day_reply_num", "10");
		// With the day count at 10, a newly opened post hides the quick-reply box.
		assertEquals(View.GONE, open(id, null).postdetail_head.findViewById(R.id.face_main_box).getVisibility());
		// Nine more quick replies are sent straight to the server; the next one is answered with
		// ret "0".
		for (int i = 0; i < 9; i++) {
			HttpUtils.getHttpJsonObject("http://app.mom-service.example/qq/sub/reply_quick_add.php?post_id=" + id
					+ "&user_id=" + reader.getString("mama_id") + "&type=2&id=14");
		}
		assertEquals("0", HttpUtils.getHttpJsonObject("http://app.mom-service.example/qq/sub/reply_quick_add.php?post_id="
				+ id + "&user_id=" + reader.getString("mama_id") + "&type=2&id=14").getString("ret"));

		// collect, see it in the collection, uncollect from there
		pop(screen).btn1.performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.where("collects", "user_id", reader.getString("mama_id")).size() == 1);
		// The collection list is opened from the my tab's collect row; the 400 ms idle lets its
		// delayed work run.
		PostList list = Robolectric.buildActivity(PostList.class, fromMyTab(R.id.collect_layout)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// The adapter count and the laid-out children must both be 3 before row 1 can be clicked.
		waitFor(() -> rows.getAdapter().getCount() == 3 && rows.getChildCount() == 3);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent collected = shadowOf(list).getNextStartedActivity();
		assertEquals(id, collected.getStringExtra("post_id"));
		// The list passes iscollect, so the screen starts with btn1 already showing the collected
		// label.
		PostDetail fromList = open(id, collected.getStringExtra("iscollect"));
		assertEquals("已收藏", pop(fromList).btn1.getText().toString());
		pop(fromList).btn1.performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.where("collects", "user_id", reader.getString("mama_id")).isEmpty());

		// only the author may delete, and then it is gone
		assertEquals(View.GONE, screen.postdetail_head.findViewById(R.id.delete).getVisibility());
		signIn("quick-author");
		TextView delete = (TextView) open(id, null).postdetail_head.findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting asks first; its OK removes the post row and the button text changes.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		waitFor(() -> server.find("posts", "id", id) == null);
		assertEquals("已删除", delete.getText().toString());
	}

	/**
	 * Every one of the four share rows shows the failure toast, each checked after
	 * ShadowToast.reset, and the screen stays open.
	 */
	@Test
	public void everyShareTargetSaysNoShareHappened() throws Exception {
		signIn("share-1");
		Intent i = new Intent().putExtra("type", "post_share").putExtra("id", "1").putExtra("title", "标题").putExtra("head", "");
		PostShare share = Robolectric.buildActivity(PostShare.class, i).setup().get();
		for (int id : new int[] { R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4 }) {
			ShadowToast.reset();
			share.findViewById(id).performClick();
			assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(share.isFinishing());
	}

	/**
	 * The activity is destroyed while the camera is open and rebuilt from its saved state; the
	 * camera result must still add the photo.
	 */
	@Test
	public void aPhotoTakenWhileTheAppWasGoneIsAddedToThePost() throws Exception {
		signIn("camera-1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent().putExtra("qid", "10001").putExtra("cid", "1");
		ActivityController<PostPublishNew> pub = Robolectric.buildActivity(PostPublishNew.class, i).setup();
		pub.get().findViewById(R.id.pick_pic).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list)).performItemClick(null, 0, 0);
		Intent camera = shadowOf(pub.get()).getNextStartedActivityForResult().intent;
		String photo = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		Bundle saved = new Bundle();
		pub.pause().stop().saveInstanceState(saved).destroy(); // the process goes while the camera is open
		// setup(saved) restores the instance state, from which the photo path is taken when the
		// result arrives.
		PostPublishNew again = Robolectric.buildActivity(PostPublishNew.class, i).setup(saved).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		// The photo becomes the first selected image.
		assertEquals(photo, Utils.getSeletedImages(app).get(0));
	}

	/**
	 * Validation refuses bad input without sending; a valid post stores two pictures, shows
	 * PostSuccess with a related post, appears in the list, and a duplicate is refused.
	 */
	@Test
	public void publishShowsSuccessWithPicturesAndRelatedAndTheListHasIt() throws Exception {
		JSONObject other = signIn("pub-other");
		String related = ForumTest.post(other.getString("uid"), "10001", "宝宝睡觉总是哭怎么办", "宝宝晚上睡觉总是哭闹不停", null);
		JSONObject me = signIn("pub-me");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is set as the active one before publishing.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		List<String> pics = new ArrayList<String>();
		// Two pictures are put in the selected-images store before the publish screen opens, so
		// they are sent with the post.
		pics.add(jpeg(new File(app.getExternalCacheDir(), "a.jpg")));
		pics.add(jpeg(new File(app.getExternalCacheDir(), "b.jpg")));
		Utils.saveSelectedImags(app, pics);

		ActivityController<PostList> listController = Robolectric.buildActivity(PostList.class,
				ForumTest.listIntent("qid", "10001", "10001")).setup();
		PostList list = listController.get();
		// The list's publish button reacts to touch, and the publish screen is started for a
		// result.
		touch(list.findViewById(R.id.pub_btn));
		Intent pubIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		PostPublishNew pub = Robolectric.buildActivity(PostPublishNew.class, pubIntent).setup().get();
		EditText title = (EditText) pub.findViewById(R.id.title);
		EditText content = (EditText) pub.findViewById(R.id.pub_content);

		// too short a title or text sends nothing
		title.setText("宝宝睡");
		content.setText("宝宝睡觉的时候总是醒来怎么办");
		pub.findViewById(R.id.pub_btn).performClick();
		// The title has 3 characters, under the 5-character minimum.
		assertEquals("标题至少五个字", ShadowToast.getTextOfLatestToast());
		title.setText("宝宝睡觉的问题");
		content.setText("总是醒");
		pub.findViewById(R.id.pub_btn).performClick();
		// The content has 3 characters, under the 10-character minimum.
		assertEquals("内容至少十个字", ShadowToast.getTextOfLatestToast());
		// 7 × 3 + 4 = 25 characters, one over the 24-character limit.
		title.setText("宝宝睡觉的问题宝宝睡觉的问题宝宝睡觉的问题宝宝睡觉");
		content.setText("宝宝睡觉的时候总是醒来怎么办");
		pub.findViewById(R.id.pub_btn).performClick();
		assertEquals("标题不能超过24个字", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); // nothing sent
		title.setText("宝宝睡觉的问题");
		// Only the seeded related post is stored, so none of the refused attempts reached the
		// server.
		assertEquals(1, server.table("posts").size());

		content.setText("宝宝睡觉的时候总是醒来怎么办");
		pub.findViewById(R.id.pub_btn).performClick();
		// Publishing ends by starting PostSuccess for a result, which marks the server's answer
		// handled.
		waitFor(() -> shadowOf(pub).peekNextStartedActivityForResult() != null);
		JSONObject post = server.where("posts", "user_id", me.getString("mama_id")).get(0);
		assertEquals("10001", post.getString("qid"));
		assertEquals(2, post.getJSONArray("pics").length());
		Intent done = shadowOf(pub).getNextStartedActivityForResult().intent;
		// PostSuccess shows the title, one view per picture, and the related post first; clicking
		// it opens that post.
		PostSuccess success = Robolectric.buildActivity(PostSuccess.class, done).setup().get();
		assertEquals("宝宝睡觉的问题", ((TextView) success.findViewById(R.id.title)).getText().toString());
		assertEquals(2, ((LinearLayout) success.findViewById(R.id.pic_content)).getChildCount());
		assertEquals("宝宝睡觉总是哭怎么办", ((TextView) success.findViewById(R.id.title0)).getText().toString());
		success.findViewById(R.id.post0).performClick();
		assertEquals(related, shadowOf(success).getNextStartedActivity().getStringExtra("post_id"));

		// back in the circle's list, the post is there
		listController.pause().resume();
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// The resumed list reloads and counts 4 items with the new post.
		waitFor(() -> rows.getAdapter().getCount() == 4);

		// the server's refusal shows its message
		PostPublishNew again = Robolectric.buildActivity(PostPublishNew.class, pubIntent).setup().get();
		((EditText) again.findViewById(R.id.title)).setText("宝宝睡觉的问题");
		((EditText) again.findViewById(R.id.pub_content)).setText("宝宝睡觉的时候总是醒来怎么办");
		// The same title and text again are refused by the server; its message is shown as a toast
		// and still only 2 posts exist.
		again.findViewById(R.id.pub_btn).performClick();
		waitFor(() -> "发布失败，重复提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.table("posts").size());
	}
}
