package com.ci123.pregnancytime.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers. Global values are strings in the preferences file "yunqi_user_info", the file
 * SimpleService also reads directly; each baby has its own file "yunqi_baby_" + baby id. The
 * selected images and their take times are two parallel lists kept in the global file as JSON
 * arrays, so they survive between the picker, the publish screens and the timeline.
 */
public class Utils {

	private static final String PREFS_NAME = "yunqi_user_info";
	private static final String BABY_PREFS_PREFIX = "yunqi_baby_";
	private static final String KEY_SELECTED_IMAGES = "selected_images";
	private static final String KEY_SELECTED_IMAGES_TIME = "selected_images_time";

	private static SharedPreferences getPrefs(Context context) {
		// MODE_MULTI_PROCESS, as SimpleService opens the same file.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * The stored string, or "" for a missing key.
	 */
	public static String getSharedPreferences(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static String getSharedPreferencesDefault(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	/**
	 * Stores the value as a string; a null value removes the key. Written at once (commit), since
	 * it is called from worker threads and read by the service.
	 */
	public static void saveSharedPreferences(Context context, String key, String value) {
		save(getPrefs(context), key, value);
	}

	private static void save(SharedPreferences sp, String key, String value) {
		SharedPreferences.Editor editor = sp.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * Values are stored as strings, so the string is parsed. A missing or non-numeric value gives
	 * defValue.
	 */
	public static int readIntSharedPreferences(Context context, String key, int defValue) {
		String value = getPrefs(context).getString(key, "");
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static String getBabySharedPreferencesDefault(Context context, String babyId, String key,
			String defValue) {
		SharedPreferences sp = context.getSharedPreferences(BABY_PREFS_PREFIX + babyId, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void saveBabySharedPreferences(Context context, String babyId, String key, String value) {
		save(context.getSharedPreferences(BABY_PREFS_PREFIX + babyId, Context.MODE_PRIVATE), key, value);
	}

	// ---- selected images and their take times (parallel lists) ----

	private static List<String> readList(Context context, String key) {
		List<String> list = new ArrayList<String>();
		String str = getPrefs(context).getString(key, "");
		if (str.length() > 0) {
			try {
				JSONArray arr = new JSONArray(str);
				for (int i = 0; i < arr.length(); i++) {
					// A null entry (a picture without a take time) comes back as null.
					list.add(arr.isNull(i) ? null : arr.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private static void saveList(Context context, String key, List<String> list) {
		JSONArray arr = new JSONArray();
		if (list != null) {
			for (String s : list) {
				arr.put(s == null ? JSONObject.NULL : s);
			}
		}
		getPrefs(context).edit().putString(key, arr.toString()).commit();
	}

	/**
	 * A new, modifiable list of the saved paths, in the order they were saved; empty if none.
	 */
	public static List<String> getSeletedImages(Context context) {
		return readList(context, KEY_SELECTED_IMAGES);
	}

	public static List<String> getSeletedImagesTime(Context context) {
		return readList(context, KEY_SELECTED_IMAGES_TIME);
	}

	public static void saveSelectedImags(Context context, List<String> list) {
		saveList(context, KEY_SELECTED_IMAGES, list);
	}

	public static void saveSelectedImagsTime(Context context, List<String> list) {
		saveList(context, KEY_SELECTED_IMAGES_TIME, list);
	}

	public static void clearSelectedImages(Context context) {
		getPrefs(context).edit().remove(KEY_SELECTED_IMAGES).commit();
	}

	public static void clearSelectedImagesTime(Context context) {
		getPrefs(context).edit().remove(KEY_SELECTED_IMAGES_TIME).commit();
	}

	/**
	 * True when every saved selected image is a readable, decodable file. Otherwise the bad ones
	 * (and the take times at the same places) are dropped from the saved selection and false is
	 * returned, so the caller can reload what is left.
	 */
	public static boolean photoIsExist(Context context) {
		List<String> paths = getSeletedImages(context);
		List<String> times = getSeletedImagesTime(context);
		List<String> goodPaths = new ArrayList<String>();
		List<String> goodTimes = new ArrayList<String>();
		boolean allExist = true;
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			boolean ok = false;
			if (path != null) {
				File f = new File(path);
				if (f.isFile() && f.canRead()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					ok = options.outWidth > 0 && options.outHeight > 0;
				}
			}
			if (ok) {
				goodPaths.add(path);
				if (i < times.size()) {
					goodTimes.add(times.get(i));
				}
			} else {
				allExist = false;
			}
		}
		if (!allExist) {
			saveSelectedImags(context, goodPaths);
			saveSelectedImagsTime(context, goodTimes);
		}
		return allExist;
	}

	// ---- files in the app's files dir ----

	/**
	 * The ids string kept in the file, or "" if the file is absent.
	 */
	public static String readSelectIds(Context context, String fileName) {
		String ids = HttpUtils.readFile(context, fileName);
		return ids == null ? "" : ids;
	}

	public static void saveSelectIds(Context context, String fileName, String ids) {
		HttpUtils.writeFile(context, fileName, ids);
	}

	// ---- device ----

	/**
	 * The versionName of the installed app, or "" if it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isSdcardExisting() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Screen size in pixels: x = width, y = height.
	 */
	public static Point getDeviceSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The folder name inside the external cache dir when external storage is mounted, else
	 * inside the internal cache dir. The folder is not created here.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.getExternalCacheDir() != null) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * The type of the active network (ConnectivityManager.TYPE_WIFI is 1), or -1 with none.
	 */
	public static int getConnectedType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return info.getType();
		}
		return -1;
	}

	/**
	 * Shows (show true) or hides the soft keyboard for the view. The callers give the view focus
	 * before showing.
	 */
	public static void showInputMethod(Context context, View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The user id sent as user_id to the servers: the stored "qq_uid" ("" if not logged in).
	 */
	public static String getUserId(Context context) {
		return getSharedPreferences(context, "qq_uid");
	}

	// ---- bitmaps (used by imagepicker.LocalImageLoader) ----

	public static int readPictureDegree(String path) {
		return ImageUtils.readPictureDegree(path);
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		return ImageUtils.rotaingImageView(angle, bitmap);
	}
}
