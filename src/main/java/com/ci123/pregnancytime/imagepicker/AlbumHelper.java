/*
 * Reads the device's external image store through a ContentResolver and groups the rows into
 * AlbumEntity albums. The albums live in one insertion-ordered map keyed by bucket ID, plus a
 * fixed key for a recent-photos album. The single shared instance must get init before any query,
 * because every query goes through the resolver stored there. getAlbumList and getRecentPhotos
 * build lazily and rebuild when asked. The full build clears the map, adds the recent album first
 * and then one album per bucket, so when recent photos exist their album leads the returned list;
 * it also fills a map from image ID to thumbnail path.
 */
package com.ci123.pregnancytime.imagepicker;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AlbumHelper {
	
	Context context;
	ContentResolver cr;
	
	/**
	 * Set once a build has run, even if its query failed, so later calls without refresh reuse
	 * whatever the map holds.
	 */
	boolean hasBuildImagesBucketList = false;
	boolean hasBuildRecentBucketList = false;
	private HashMap<String, String> thumbnailList = new HashMap<String, String>();
	/**
	 * The insertion order of this map is the order in which getAlbumList returns the albums.
	 */
	private LinkedHashMap<String, AlbumEntity> albumList = new LinkedHashMap<String, AlbumEntity>();
	private static final String RECENT_ALBUM_ID = "ci123_recent";
	/**
	 * Caps how many cursor rows the recent scan examines, counting rows it skips.
	 */
	private static final int MAX_NUM_RECENT = 99;
	private static final String RECENT_ALBUM_NAME = "最近照片";
	
	private static AlbumHelper instance;
	
	private AlbumHelper(){
	}
	
	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}
	
	/**
	 * Only the first context is kept and later calls are ignored, so it should be one that
	 * outlives any screen, such as the application context.
	 */
	public void init(Context context) {
		if (this.context == null) {
			this.context = context;
			this.cr = context.getContentResolver();
		}
	}

	/**
	 * Returns null when the map is empty; when other albums exist but no recent one was built, the
	 * lookup also yields null.
	 */
	public AlbumEntity getRecentPhotos(boolean refresh) {
		if((refresh || !hasBuildRecentBucketList)) {
			buildRecentPhotos();
		}
		if (albumList.size() >= 1) {
			return albumList.get(RECENT_ALBUM_ID);
		}
		return null;
	}

	/**
	 * Builds the full set when asked or when no full build has run yet, then copies the map's
	 * albums in insertion order into a new list; the AlbumEntity objects themselves are shared
	 * with the map.
	 */
	protected List<AlbumEntity> getAlbumList(boolean refresh) {

		if (refresh || (!refresh && !hasBuildImagesBucketList)) {
			buildAlbumListByThumbnail();
		}

		List<AlbumEntity> tmpList = new ArrayList<AlbumEntity>();
		Iterator<Entry<String, AlbumEntity>> itr = albumList.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, AlbumEntity> entry = itr.next();
			tmpList.add(entry.getValue());
		}
		return tmpList;
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void buildRecentPhotos() {

		// 查询content provider
		final String[] columns = { Media._ID, Media.BUCKET_ID, Media.PICASA_ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE, Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN };
		// Newer platforms refuse a LIMIT clause in the sort string, so the loop below stops after
		// the 99 newest rows by DATE_TAKEN.
		final String orderBy = Media.DATE_TAKEN + " DESC";
		final String albumId = RECENT_ALBUM_ID;
		final String albumName = RECENT_ALBUM_NAME;
		
		{
			// Removing first makes a rebuild start from an empty album, since otherwise the ID
			// check below would keep old entries. After a full build, the re-put places the recent
			// album at the end of the map instead of the front.
			albumList.remove(albumId);
		}
		Cursor cur = null;
		try {
			cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			if (cur != null && cur.moveToFirst()) {
				// 获取指定列 的索引
				int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
				int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
				int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
				int takeTimeIndex = cur.getColumnIndexOrThrow(Media.DATE_TAKEN);

				do {
					// 获取图片ID
					String _id = cur.getString(photoIDIndex);
					// 获取图片路径
					String path = cur.getString(photoPathIndex);
					String takeTime = cur.getString(takeTimeIndex);
					
					AlbumEntity album = albumList.get(albumId);
					String size = cur.getString(photoSizeIndex);
					// A null SIZE counts as 0, so only that row is skipped. A SIZE that is not a
					// number throws here; the catch ends the scan and keeps the rows already added.
					float photoSize = size == null ? 0 : Float.valueOf(size);
					
					// The album is made on the first row, before the size check, so a scan whose
					// rows all have zero size still yields an empty recent album.
					if (album == null) {
						album = new AlbumEntity();
						albumList.put(albumId, album);

						album.imageList = new ArrayList<ImageEntity>();
						album.imgIds = new ArrayList<String>();
						album.albumName = albumName;
					}
					// 创建一个 ImageEntity
					ImageEntity imageItem = new ImageEntity();
					imageItem.imageId = _id;
					imageItem.imagePath = path;
					imageItem.takeTime = takeTime;
					
					// Zero-size rows and IDs already in the album are dropped, yet they still use
					// up one of the 99 positions, so the album can hold fewer than 99 images.
					if (photoSize > 0 && !album.imgIds.contains(imageItem.imageId)) {
						album.count++;
						album.imgIds.add(imageItem.imageId);
						album.imageList.add(imageItem);
					}
					
					
				} while (cur.moveToNext() && cur.getPosition() < MAX_NUM_RECENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		hasBuildRecentBucketList = true;
	}
	
	/**
	 * 得到图片集
	 */
	@SuppressLint("SimpleDateFormat")
	private void buildAlbumListByThumbnail() {
		// Thumbnails go into a map that is never cleared, so rows from earlier builds stay unless
		// the same image ID overwrites them.
		getThumbnail();
		
		// Clearing first and then building recent photos puts the recent album at the front of the
		// map.
		albumList.clear(); //刷新图片
		
		//添加最近照片
		buildRecentPhotos();

		// 查询content provider
		final String[] columns = { Media._ID, Media.BUCKET_ID, Media.PICASA_ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE, Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN };
		final String orderBy = Media.DATE_TAKEN + " DESC";
		Cursor cur = null;
		try {
			cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			if (cur != null && cur.moveToFirst()) {
				// 获取指定列 的索引
				int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
				int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
				int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				int bucketIdIndex = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
				int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
				int takeTimeIndex = cur.getColumnIndexOrThrow(Media.DATE_TAKEN);
				do {
					// 获取图片ID
					String _id = cur.getString(photoIDIndex);
					// 获取图片路径
					String path = cur.getString(photoPathIndex);
					// 获取专辑名
					String albumName = cur.getString(bucketDisplayNameIndex);
					// 获取专辑ID
					String albumId = cur.getString(bucketIdIndex);

					String takeTime = cur.getString(takeTimeIndex);
					
					// Albums are keyed by bucket ID, and the name comes from the first,
					// newest-taken row of that bucket. Example: rows A (bucket 7, newest), B
					// (bucket 3) and C (bucket 7) give the recent album, then bucket 7 holding A
					// and C, then bucket 3 holding B.
					AlbumEntity album = albumList.get(albumId);
					String size = cur.getString(photoSizeIndex);
					// As in the recent scan, a SIZE that is not a number throws and ends the whole
					// scan, keeping the albums built so far.
					float photoSize = size == null ? 0 : Float.valueOf(size);
					if (album == null) {
						album = new AlbumEntity();
						albumList.put(albumId, album);

						album.imageList = new ArrayList<ImageEntity>();
						album.imgIds = new ArrayList<String>();
						album.albumName = albumName;
					}
					// 创建一个 ImageEntity
					ImageEntity imageItem = new ImageEntity();
					imageItem.imageId = _id;
					imageItem.imagePath = path;
					imageItem.takeTime = takeTime;
					
					if (photoSize > 0 && !album.imgIds.contains(imageItem.imageId)) {
						album.count++;
						album.imgIds.add(imageItem.imageId);
						album.imageList.add(imageItem);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		Iterator<Entry<String, AlbumEntity>> itr = albumList.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, AlbumEntity> entry = itr.next();
			AlbumEntity bucket = entry.getValue();
			for (int i=0; i<bucket.imageList.size(); i++) {
				ImageEntity entity = bucket.imageList.get(i);
			}
		}
		// Set even if the query failed, so only a refresh retries.
		hasBuildImagesBucketList = true;
	}
	
	private void getThumbnail() {
		String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor = null;
		try {
			// A failed thumbnail query is printed and leaves the thumbnail map as it was.
			cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				getThumbnailColumnData(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void getThumbnailColumnData(Cursor cur) {
		if (cur.moveToFirst()) {
			int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
			int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
			do {
				int image_id = cur.getInt(image_idColumn);
				String image_path = cur.getString(dataColumn);
				// Keys are the image ID as a string, so a later row with the same image ID
				// replaces the earlier path.
				thumbnailList.put("" + image_id, image_path);
			} while (cur.moveToNext());
		}
	}
	
	/**
	 * Looks up one image by _ID and returns its DATA path. With no matching row, getString throws
	 * and the catch turns that into a null result; errors are printed, not rethrown.
	 */
	public String getOriginalImagePath(String image_id) {
		String path = null;
		String[] projection = { Media._ID, Media.DATA };
		Cursor cursor = null;
		try {
			cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, Media._ID + "=?", new String[] { image_id }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				path = cursor.getString(cursor.getColumnIndex(Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
