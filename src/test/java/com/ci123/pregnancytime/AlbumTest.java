/*
 * Tests the cloud album against the stub server. Rows are put straight into the server's tables,
 * screens are built with Robolectric and driven by clicks, and results are read back from
 * adapters, toasts and tables. Device photos come from Media, a provider registered under
 * MediaStore's "media" authority that serves one shared static row list. devicePhotos fills that
 * list and writes matching JPEG files, and tests edit rows or delete files to act as a media store
 * or disk that changes under the app. Results from the picker, the album and the entry page are
 * passed back by hand with receiveResult.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.bigimg.ImageShow;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cloud album: browsing months and pictures, importing photos, and an entry's page. */
public class AlbumTest extends ServerTest {

	/** The device's images as MediaStore shows them (AlbumHelper's query), one row per photo file. */
	public static class Media extends ContentProvider {
		/**
		 * Each row is {id, file path, take time in epoch ms, size}, all strings, and any of them
		 * may be null. The list is static so tests can change it after the provider is registered.
		 * Every query sees the current contents.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, the selection and its arguments; every query gets all rows, projected
		 * onto the columns asked for.
		 */
		public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
			// As the platform's own since Android 11, a LIMIT in the sort order is refused.
			if (order != null && order.toLowerCase().contains("limit")) {
				throw new IllegalArgumentException("Invalid token limit");
			}
			// The cursor has exactly the requested columns in the requested order, so the caller's
			// column indexes line up.
			MatrixCursor c = new MatrixCursor(columns);
			for (Object[] r : rows) {
				Object[] out = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					String k = columns[i];
					// Maps each requested column to its row slot. Every photo is in bucket "1"
					// named "Camera", and any other column is null; for example, asking for (DATA,
					// SIZE) gives (path, "2048").
					out[i] = k.equals(MediaStore.Images.Media._ID) ? r[0] : k.equals(MediaStore.Images.Media.DATA) ? r[1]
							: k.equals(MediaStore.Images.Media.DATE_TAKEN) ? r[2] : k.equals(MediaStore.Images.Media.SIZE) ? r[3]
							: k.equals(MediaStore.Images.Media.BUCKET_ID) ? "1" : k.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera" : null;
				}
				c.addRow(out);
			}
			return c;
		}

		/**
		 * Only query is needed: the other operations change nothing and return null or 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	/** Puts n photo files on the device, taken at the given epoch-ms times, newest first; each row's size is 2048. */
	static List<String> devicePhotos(long... takeTimes) throws Exception {
		// Clearing first matters because the static list would otherwise keep rows from an earlier
		// test.
		Media.rows.clear();
		// "media" is MediaStore's authority, so the app's MediaStore queries reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
		List<String> paths = new ArrayList<String>();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		for (int i = 0; i < takeTimes.length; i++) {
			File f = new File(dir, "p" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			// A real 40x30 JPEG, so decoding the file works as it would on a device.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// Ids start at 1; devicePhotos(t1, t2) gives rows {"1", …/p0.jpg, t1, "2048"} and
			// {"2", …/p1.jpg, t2, "2048"}.
			Media.rows.add(new Object[] { String.valueOf(i + 1), f.getPath(), String.valueOf(takeTimes[i]), "2048" });
			paths.add(f.getPath());
		}
		return paths;
	}

	/** A baby of the signed-in user (relation "妈妈"), made current as the app's prefs hold it; its id. */
	static String makeBaby(StubServer server, Application app, JSONObject user) throws Exception {
		// host_user_id is the user's mama_id, and the relation row below links the same pair as
		// mother with permissions "3".
		JSONObject baby = server.insert("babies", new JSONObject().put("name", "豆豆").put("birthday", "2015-01-02")
				.put("sex", "1").put("avatar", "").put("type", "1").put("back_pic", "")
				.put("host_user_id", user.getString("mama_id")).put("invite_id", "123456"));
		String id = baby.getString("id");
		server.insert("relations", new JSONObject().put("baby_id", id).put("user_id", user.getString("mama_id"))
				.put("relate_id", "2").put("relate_name", "妈妈").put("nickname", "").put("permissions", "3").put("time", "2015-01-02 10:00:00"));
		// "hasbaby" holds the current baby's id; the per-baby keys below mirror the relation row,
		// so the app needs no fetch to know the role.
		Utils.saveSharedPreferences(app, "hasbaby", id);
		Utils.saveBabySharedPreferences(app, id, "relate_id", "2");
		Utils.saveBabySharedPreferences(app, id, "baby_nickname", "豆豆");
		Utils.saveBabySharedPreferences(app, id, "baby_permissions", "3");
		return id;
	}

	/** Picks the first n photos in the open picker and taps "完成"; the picker's result goes back to the caller. */
	static void pick(Activity caller, int n) {
		// Pops the picker intent that the caller started, so this must run right after the click
		// that opens the picker.
		Intent i = shadowOf(caller).getNextStartedActivity();
		Activity grid = Robolectric.buildActivity(com.ci123.pregnancytime.imagepicker.ImageGridActivity.class, i).setup().get();
		android.widget.GridView g = (android.widget.GridView) grid.findViewById(R.id.gridview);
		for (int k = 0; k < n; k++) {
			// Taps the image in each of the first n grid cells; n must not exceed the cells laid
			// out, or getChildAt returns null.
			g.getChildAt(k).findViewById(R.id.image).performClick();
		}
		grid.findViewById(R.id.album_finish).performClick();
		// The picker's result code and intent are handed to the caller as if the picker had
		// finished.
		shadowOf(caller).receiveResult(i, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
	}

	static void itemClick(ListView list, int position) {
		// Uses the laid-out child at that index and passes the position again as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListAdapter rows(ListView list) {
		// Unwraps header and footer views, so counts and positions cover data rows only. The list
		// must have a header or footer, or the cast fails.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * entry_id "0" keeps the picture loose in the album rather than attached to a timeline entry.
	 */
	private void picture(String baby, String user, String takeTime) throws Exception {
		server.insert("pictures", new JSONObject().put("baby_id", baby).put("user_id", user)
				.put("url", server.storeFile(new byte[] { 1 }, ".jpg")).put("take_time", takeTime).put("entry_id", "0"));
	}

	@Test
	public void monthsLoadMoreAndOneMonthOpensItsPicturesLarge() throws Exception {
		JSONObject user = signIn("album-1");
		String me = user.getString("mama_id");
		String baby = makeBaby(server, app, user);
		// Twelve months of 2015, plus December 2014 and a second November 2015 picture: 14
		// pictures in 13 months.
		for (int m = 1; m <= 12; m++) {
			picture(baby, me, String.format("2015-%02d-03 10:00:00", m));
		}
		picture(baby, me, "2014-12-24 08:00:00");
		picture(baby, me, "2015-11-20 09:30:00");
		TimeAlbum album = Robolectric.buildActivity(TimeAlbum.class).setup().get();
		ListView months = (ListView) album.findViewById(R.id.albumListView);
		// Moving the main looper clock 600 ms runs tasks posted with a delay before the wait
		// begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// A page holds 12 months, newest first, so December 2015 leads and December 2014 waits for
		// the next page.
		waitFor(() -> rows(months).getCount() == 12);
		View first = rows(months).getView(0, null, months);
		assertEquals("2015年12月", ((TextView) first.findViewById(R.id.month_title)).getText().toString());
		// Clicking the footer loads the next page, which adds the thirteenth month, 2014.
		months.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> rows(months).getCount() == 13);
		assertEquals("2014", ((JSONObject) rows(months).getItem(12)).getString("year"));

		// Row 1 is November 2015, so the detail screen is asked for month "11".
		rows(months).getView(1, null, months).performClick();
		Intent open = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals("11", open.getStringExtra("month"));
		TimeAlbumDetail detail = Robolectric.buildActivity(TimeAlbumDetail.class, open).setup().get();
		assertEquals("2015年11月", text(detail, R.id.headerTime));
		ListView pics = (ListView) detail.findViewById(R.id.albumDetailListView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// November's two pictures, with the 20th before the 3rd.
		waitFor(() -> rows(pics).getCount() == 2);
		View newest = rows(pics).getView(0, null, pics);
		assertEquals("2015-11-20", ((TextView) newest.findViewById(R.id.album_pic_date)).getText().toString());
		newest.findViewById(R.id.album_pic).performClick();
		Intent big = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageShow.class.getName(), big.getComponent().getClassName());
		ImageShow show = Robolectric.buildActivity(ImageShow.class, big).setup().get();
		// The large view opens on the first of the month's two pictures.
		assertEquals("1/2", text(show, R.id.image_num));
	}

	@Test
	public void importedPhotosKeepTheirTakeTimesAndShowInTheAlbum() throws Exception {
		JSONObject user = signIn("album-2");
		String baby = makeBaby(server, app, user);
		// t1 is about 300 days after t2, so the two photos fall in different months.
		long t1 = 1446000000000L, t2 = 1420000000000L;
		devicePhotos(t1, t2);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		PublishTest.timeFragment(home).getView().findViewById(R.id.cloudAlbum).performClick();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		TimeAlbum album = Robolectric.buildActivity(TimeAlbum.class, open).setup().get();
		// Refresh opens the picker, and pick consumes that intent.
		album.findViewById(R.id.refresh).performClick();
		pick(album, 2);
		// Picking ends the album, and its result goes to Home, which uploads.
		assertTrue(album.isFinishing());
		shadowOf(home).receiveResult(open, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<JSONObject> stored = server.where("pictures", "baby_id", baby);
		assertEquals(2, stored.size());
		// Each take_time is the photo's DATE_TAKEN in milliseconds, formatted in the default zone,
		// and the stored order follows the pick order.
		assertEquals(f.format(t1), stored.get(0).getString("take_time"));
		assertEquals(f.format(t2), stored.get(1).getString("take_time"));
		TimeAlbum again = Robolectric.buildActivity(TimeAlbum.class).setup().get();
		ListView months = (ListView) again.findViewById(R.id.albumListView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(months).getCount() == 2);
		// The newest month, that of t1, is the first row.
		assertEquals(new SimpleDateFormat("MM").format(t1), ((JSONObject) rows(months).getItem(0)).getString("month"));
	}

	@Test
	public void entryPageShowsCommentsTakesANewOneAndTheAuthorDeletesIt() throws Exception {
		JSONObject user = signIn("album-3");
		String me = user.getString("mama_id");
		String baby = makeBaby(server, app, user);
		// A second member, related as father with permissions "1", so the new comment has someone
		// to notify.
		String dad = server.insert("users", new JSONObject().put("sex", "1")).getString("id");
		server.insert("relations", new JSONObject().put("baby_id", baby).put("user_id", dad).put("relate_id", "1")
				.put("relate_name", "爸爸").put("nickname", "").put("permissions", "1").put("time", "2015-01-02 10:00:00"));
		String pic = server.storeFile(new byte[] { 1 }, ".jpg");
		String entry = server.insert("entries", new JSONObject().put("baby_id", baby).put("user_id", me)
				.put("content", "会坐了").put("pics", new JSONArray().put(pic)).put("time", "2015-06-01 09:00:00")
				.put("auto_post", "0")).getString("id");
		server.insert("comments", new JSONObject().put("entry_id", entry).put("user_id", dad).put("content", "真棒")
				.put("time", "2015-06-01 10:00:00"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView timeline = (ListView) PublishTest.timeFragment(home).getView().findViewById(R.id.babyinfoXlistView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		waitFor(() -> rows(timeline).getCount() == 1);
		// Position 2 counts the header rows ahead of the data, which rows() hides; 0 is the data
		// row's id.
		timeline.performItemClick(rows(timeline).getView(0, null, timeline), 2, 0);
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;

		TimeComment page = Robolectric.buildActivity(TimeComment.class, open).setup().get();
		ListView comments = (ListView) page.findViewById(R.id.comment_list);
		waitFor(() -> comments.getAdapter() != null);
		assertEquals("会坐了", text(page, R.id.content));
		// The author is the signed-in user, so the page shows "我" rather than a relation name.
		assertEquals("我", text(page, R.id.author));
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.pic_layout)).getChildCount());
		// Each comment shows as the commenter's relation name, a full-width colon, then the text.
		assertEquals("爸爸：真棒", ((TextView) comments.getAdapter().getView(0, null, comments)
				.findViewById(R.id.comment_text)).getText().toString());

		EditText box = (EditText) page.findViewById(R.id.comment);
		// Text of spaces only counts as empty: a toast and no request.
		box.setText("  ");
		page.findViewById(R.id.pub_comment).performClick();
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		box.setText("谢谢");
		page.findViewById(R.id.pub_comment).performClick();
		// The list grows as soon as the comment is sent, before the server stores it.
		assertEquals(2, comments.getAdapter().getCount());
		// the father's message is the last thing the server does for the comment
		waitFor(() -> server.where("comments", "entry_id", entry).size() == 2
				&& !server.where("messages", "user_id", dad).isEmpty());
		// Exactly one message, so the father is notified once.
		assertEquals(1, server.where("messages", "user_id", dad).size());

		TimeComment reload = Robolectric.buildActivity(TimeComment.class, open).setup().get();
		ListView again = (ListView) reload.findViewById(R.id.comment_list);
		waitFor(() -> again.getAdapter() != null);
		assertEquals("我：谢谢", ((TextView) again.getAdapter().getView(1, null, again)
				.findViewById(R.id.comment_text)).getText().toString());
		// A fresh page reads the stored comments back, with the reply count now 2.
		assertEquals("2", text(reload, R.id.replynum));

		PublishTest.tap(reload.findViewById(R.id.control_btn));
		// The third button of the control popup deletes the entry, and the page then finishes.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_btn3).performClick();
		waitFor(reload::isFinishing);
		shadowOf(home).receiveResult(open, shadowOf(reload).getResultCode(), shadowOf(reload).getResultIntent());
		// Home drops the entry from its list when it receives the page's result, even before the
		// server has deleted the row.
		assertEquals(0, rows(timeline).getCount());
		waitFor(() -> server.where("entries", "baby_id", baby).isEmpty());
	}

	@Test
	public void importOffersEveryPhotoPastOneNotYetSizedAndReportsALostOneAsFailed() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a photo file that is gone decodes to nothing, as on a device
		JSONObject user = signIn("album-4");
		makeBaby(server, app, user);
		// Nine photos a minute apart, newest first: times[i] = base − i·60000.
		long[] times = new long[9];
		for (int i = 0; i < times.length; i++) {
			times[i] = 1446000000000L - i * 60000L;
		}
		List<String> paths = devicePhotos(times);
		// Row 1's SIZE reads null until it is set back below.
		Media.rows.get(1)[3] = null; // the media store has not sized this one yet
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		PublishTest.timeFragment(home).getView().findViewById(R.id.cloudAlbum).performClick();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		TimeAlbum album = Robolectric.buildActivity(TimeAlbum.class, open).setup().get();
		album.findViewById(R.id.refresh).performClick();
		List<?> offered = (List<?>) shadowOf(album).getNextStartedActivity().getSerializableExtra("imagelist");
		// Eight photos are offered: the unsized one at index 1 is left out, so offered[7] is
		// paths[8].
		assertEquals(8, offered.size());
		assertEquals(paths.get(8), ((com.ci123.pregnancytime.imagepicker.ImageEntity) offered.get(7)).imagePath);

		// Eight photos go in the first batch; one of them is gone from the device before it is sent.
		Media.rows.get(1)[3] = "2048";
		// With the size restored, the second refresh offers all nine photos.
		album.findViewById(R.id.refresh).performClick();
		pick(album, 9);
		// The file goes missing after picking but before Home gets the result, so the upload reads
		// nothing for it.
		new File(paths.get(2)).delete();
		shadowOf(home).receiveResult(open, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// Success and failure toasts share the "上传" start; waiting for either, then requiring
		// failure, keeps the test from hanging on the wrong one.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("上传"));
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
	}
}
