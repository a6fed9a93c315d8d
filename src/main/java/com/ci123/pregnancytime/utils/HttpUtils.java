package com.ci123.pregnancytime.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking HTTP GETs (call them off the main thread) and the JSON caches, which are files in the
 * app's files dir.
 */
public class HttpUtils {

	public static final int TIMEOUT = 10 * 1000;

	/**
	 * GETs the url and parses the body as a JSON object. Any failure (no network, a status other
	 * than 200, a body that is not a JSON object) gives null.
	 */
	public static JSONObject getHttpJsonObject(String url) {
		byte[] body = getHttpBytes(url, TIMEOUT);
		try {
			return body == null ? null : new JSONObject(new String(body, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * GETs the url and decodes the body as an image; null on any failure.
	 */
	public static Bitmap getHttpBitmap(String url) {
		byte[] body = getHttpBytes(url, TIMEOUT);
		return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
	}

	/**
	 * GETs the url and returns the body; null on any failure or a status other than 200.
	 */
	public static byte[] getHttpBytes(String url, int readTimeout) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(readTimeout);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(con.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The cached JSON object, or null if the file is absent or unreadable.
	 */
	public static JSONObject readJsonData(Context context, String fileName) {
		String str = readFile(context, fileName);
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the object to the file. A null object (a failed request) leaves the cache as it is.
	 */
	public static void saveJsonData(Context context, String fileName, JSONObject json) {
		if (json != null) {
			writeFile(context, fileName, json.toString());
		}
	}

	public static JSONArray readJsonCache(Context context, String fileName) {
		String str = readFile(context, fileName);
		if (str == null) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveJsonCache(Context context, String fileName, JSONArray json) {
		if (json != null) {
			writeFile(context, fileName, json.toString());
		}
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String readFile(Context context, String fileName) {
		try {
			return new String(readAll(context.openFileInput(fileName)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	static void writeFile(Context context, String fileName, String content) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
