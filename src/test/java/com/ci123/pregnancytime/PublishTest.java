/*
 * Drives the publish flow under Robolectric: opening PublishState from the timeline, adding text
 * and photos through the picture grid's dialog, removing one in the preview, then handing the
 * result back to Home so TimeFragment uploads the entry to the test server. Activities are built
 * one at a time and linked by passing each child's started intent and result to its parent with
 * receiveResult, so the order of build, click and receiveResult calls follows the real back stack.
 * The other tests cover a photo file that cannot be decoded, the custom camera with its text mark
 * and save folder, and deleting pages in the camera's album.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ci123.pregnancytime.camera.EditDialog;
import com.ci123.pregnancytime.camera.LocalAlbumView;
import com.ci123.pregnancytime.camera.MyCamera;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.TimeFragment;
import com.ci123.pregnancytime.imagepicker.PreviewActivity;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Publishing a timeline entry: text and photos from PublishState, uploaded by the timeline. */
public class PublishTest extends ServerTest {

	/**
	 * Sends a down and then an up event at view-local point (1,1) with one timestamp, so a view
	 * that acts on raw touch events rather than on performClick sees a whole tap.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Looks the fragment up by type among those Home has added, not by tag; returns null when none
	 * is a TimeFragment.
	 */
	static TimeFragment timeFragment(Home home) {
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof TimeFragment) {
				return (TimeFragment) f;
			}
		}
		return null;
	}

	@Test
	public void entryWithTextAndPhotosIsUploadedFromTheTimeline() throws Exception {
		// The user is needed to create the baby, and the baby id is used at the end to query the
		// entries stored for it.
		JSONObject user = signIn("pub-1");
		String baby = AlbumTest.makeBaby(server, app, user);
		// The returned paths are expected later, in this same order, as the saved selection after
		// three photos are picked.
		List<String> photos = AlbumTest.devicePhotos(1446000000000L, 1445000000000L, 1444000000000L);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		TimeFragment time = timeFragment(home);
		// The album button is tapped through touch events; Home starts PublishState for a result,
		// and that intent is kept so the publish result can be returned under the same request.
		tap(time.getView().findViewById(R.id.album));
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		// PublishState is built from Home's intent, so it gets whatever extras Home put there.
		PublishState publish = Robolectric.buildActivity(PublishState.class, open).setup().get();

		// Nothing written and no photo: refused.
		publish.findViewById(R.id.addBaby).performClick();
		// The screen must stay open after this toast, so the user can still write or pick.
		assertEquals("您当前未进行任何操作哦~", ShadowToast.getTextOfLatestToast());
		assertTrue(!publish.isFinishing());

		((EditText) publish.findViewById(R.id.content)).setText("第一次翻身");
		GridView grid = (GridView) publish.findViewById(R.id.picGridView);
		// With no photo chosen, cell 0 is the add cell; it opens a dialog whose list item 1 leads
		// to the picker, from which three photos are picked.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AlbumTest.itemClick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list), 1);
		AlbumTest.pick(publish, 3);
		// Idling the main looper runs the posted work that saves the selection and refreshes the
		// grid before they are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(photos, Utils.getSeletedImages(app));
		// Four cells are the three photos plus the add cell, which therefore comes after the
		// photos.
		assertEquals(4, grid.getAdapter().getCount());

		// The second photo is looked at and removed in the preview.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// Clicking cell 1 starts the preview; the page text 2/3 shows it opened on the second of
		// three photos.
		Intent pv = shadowOf(publish).getNextStartedActivity();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, pv).setup().get();
		assertEquals("2/3", AlbumTest.text(preview, R.id.photo_page_num));
		preview.findViewById(R.id.photo_bt_del).performClick();
		preview.onBackPressed();
		// The preview's result, set on delete and back, is delivered to PublishState; three cells
		// are now two photos plus the add cell.
		shadowOf(publish).receiveResult(pv, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertEquals(3, grid.getAdapter().getCount());

		// With text and two photos the same button now succeeds and finishes the screen; its
		// result goes to Home under the original intent.
		publish.findViewById(R.id.addBaby).performClick();
		assertTrue(publish.isFinishing());
		shadowOf(home).receiveResult(open, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());

		// The quick-view row shows at once; the upload then stores the entry with its two pictures.
		View quick = time.getView().findViewById(R.id.quick_upload);
		// The quick-view row is checked before waiting, so it must show as soon as the result
		// arrives, ahead of the upload.
		assertEquals(View.VISIBLE, quick.getVisibility());
		assertEquals("第一次翻身", ((android.widget.TextView) quick.findViewById(R.id.title)).getText().toString());
		// The upload runs on worker threads, so waitFor keeps idling the main looper until the
		// success toast appears.
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> entries = server.where("entries", "baby_id", baby);
		assertEquals(1, entries.size());
		assertEquals("第一次翻身", entries.get(0).getString("content"));
		assertEquals(2, entries.get(0).getJSONArray("pics").length());
		// The server keeps one pictures row per uploaded photo, tied to the entry id, besides the
		// entry's own pics array.
		assertEquals(2, server.where("pictures", "entry_id", entries.get(0).getString("id")).size());
		// A successful publish leaves the saved draft text empty.
		assertEquals("", Utils.getSharedPreferences(app, "saveContent"));
		ListView timeline = (ListView) time.getView().findViewById(R.id.babyinfoXlistView);
		// The timeline reloads after the upload; its only row must be the entry just stored.
		waitFor(() -> AlbumTest.rows(timeline).getCount() == 1);
		assertEquals(entries.get(0).getString("id"), ((JSONObject) AlbumTest.rows(timeline).getItem(0)).getString("id"));
	}

	@Test
	public void aPhotoThatCannotBeDecodedStillShowsInTheQuickView() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to nothing, as on a device
		AlbumTest.makeBaby(server, app, signIn("pub-2"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// A file holding plain text bytes under a .jpg name is saved as the whole selection, so it
		// is the only photo the fragment gets.
		File broken = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("no picture".getBytes());
		out.close();
		Utils.saveSelectedImags(app, Arrays.asList(broken.getPath()));
		// onActivityResult is called directly with these codes and null data, so the fragment can
		// only work from the saved selection.
		timeFragment(home).onActivityResult(65, 10, null);
		// The first picture slot shows even though the file decodes to no bitmap.
		assertEquals(View.VISIBLE, timeFragment(home).getView().findViewById(R.id.pic1).getVisibility());
		View uploading = timeFragment(home).getView().findViewById(R.id.quickview_uploading_icon);
		assertEquals(View.VISIBLE, uploading.getVisibility());
		// The uploading icon must be hidden once the upload ends, even with the broken file.
		waitFor(() -> uploading.getVisibility() == View.GONE);
	}

	@Test
	public void cameraPhotoWithTextIsSavedAndAddedToTheEntry() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Registering camera info for id 0 lets MyCamera find a camera to open under Robolectric.
		ShadowCamera.addCameraInfo(0, info);
		PublishState publish = Robolectric.buildActivity(PublishState.class).setup().get();
		GridView grid = (GridView) publish.findViewById(R.id.picGridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Item 0 of the grid's dialog leads to the camera, started for a result.
		AlbumTest.itemClick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_list), 0);
		Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals("fragment_time", open.getStringExtra("type"));
		MyCamera camera = Robolectric.buildActivity(MyCamera.class, open).setup().get();

		// The text written on the photo is edited in EditDialog, which gets what the camera holds.
		camera.findViewById(R.id.camera_mark).performClick();
		Intent edit = shadowOf(camera).getNextStartedActivity();
		EditDialog dialog = Robolectric.buildActivity(EditDialog.class, edit).setup().get();
		EditText field = (EditText) dialog.findViewById(R.id.edit);
		// The field starts empty because the camera has no text mark yet.
		assertEquals("", field.getText().toString());
		field.setText(" 满月啦 ");
		dialog.findViewById(R.id.btn_ok).performClick();
		shadowOf(camera).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The spaces around the typed text are gone when the camera shows it.
		assertEquals("满月啦", AlbumTest.text(camera, R.id.camera_mark));

		// The shutter saves the photo and finishes the camera with the file path in its result.
		camera.findViewById(R.id.camera_shutter).performClick();
		assertTrue(camera.isFinishing());
		String path = shadowOf(camera).getResultIntent().getStringExtra("path");
		File photo = new File(path);
		assertTrue(photo.isFile());
		// Photos are written under babytime/mama_vip in external storage, the folder the camera's
		// album lists.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "babytime/mama_vip"), photo.getParentFile());
		shadowOf(publish).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// The selection holds only the new photo, and the grid shows it plus the add cell.
		assertEquals(Arrays.asList(path), Utils.getSeletedImages(app));
		assertEquals(2, grid.getAdapter().getCount());

		// The camera's album shows the photos taken.
		MyCamera again = Robolectric.buildActivity(MyCamera.class, open).setup().get();
		again.findViewById(R.id.camera_album).performClick();
		LocalAlbumView album = Robolectric.buildActivity(LocalAlbumView.class, shadowOf(again).getNextStartedActivity()).setup().get();
		assertTrue(!album.isFinishing());
		// The counter 1/1 shows the folder holds just the photo taken above.
		assertEquals("1/1", AlbumTest.text(album, R.id.num));
	}

	@Test
	public void cameraAlbumDeletesKeepEachPageOnItsOwnPhotoAndTheCounterRight() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "babytime/mama_vip");
		dir.mkdirs();
		// Eleven JPEGs of widths 20 to 30, so the bitmap shown on each page identifies its file by
		// width.
		for (int i = 0; i < 11; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".jpg"));
			Bitmap.createBitmap(20 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		// Built with no intent, the album lists the photos found in that folder.
		LocalAlbumView album = Robolectric.buildActivity(LocalAlbumView.class).setup().get();
		ViewPager pager = (ViewPager) album.findViewById(R.id.viewpager);

		// The next page's photo is decoded while the current one is deleted; each page keeps its own.
		pager.setCurrentItem(1);
		// The real sleeps let the decoding threads run while the page change and the delete
		// happen, and the looper idle then runs what they posted.
		Thread.sleep(500);
		album.findViewById(R.id.del).performClick();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Set<Integer> widths = new HashSet<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			Object shown = ((android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.img)).getDrawable();
			if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
				// Set.add returns false for a width already seen, so two pages showing the same
				// photo fail here.
				assertTrue(widths.add(((BitmapDrawable) shown).getBitmap().getWidth()));
			}
		}
		// After the photo at index 1 is deleted the counter reads 1/10: ten files remain and the
		// view moves back one page, as in the case below.
		assertEquals("1/10", AlbumTest.text(album, R.id.num));

		// Deleting the ninth of ten pages steps back to the eighth of nine.
		pager.setCurrentItem(8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		album.findViewById(R.id.del).performClick();
		// Two deletes of eleven files leave nine on disk.
		assertEquals(9, dir.list().length);
		assertEquals("8/9", AlbumTest.text(album, R.id.num));
	}
}
