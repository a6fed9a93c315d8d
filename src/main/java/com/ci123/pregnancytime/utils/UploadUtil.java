package com.ci123.pregnancytime.utils;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking multipart/form-data POST (call it off the main thread), written the way
 * upload/HttpUploadPic writes its requests: boundary "******", one part per field, then the files
 * as parts "pic0", "pic1", ... with the file's name, each re-encoded as JPEG and turned upright by
 * its EXIF rotation.
 */
public class UploadUtil {

	public static final int TIMEOUT = 30 * 1000;

	/**
	 * Posts the fields and files (the list may be empty) and returns the answer parsed as a JSON
	 * object, or null on any failure.
	 */
	public static JSONObject upload(String urlStr, Map<String, String> params, List<String> files) {
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "******";
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(urlStr).openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
					dos.writeBytes(end);
					dos.write(entry.getValue().getBytes("UTF-8"));
					dos.writeBytes(end);
				}
			}
			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					String path = files.get(i);
					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + "pic" + i + "\"; filename=\""
							+ path.substring(path.lastIndexOf("/") + 1) + "\"" + end);
					dos.writeBytes("Content-Type:image/pjpeg" + end);
					dos.writeBytes(end);
					Bitmap bitmap = ImageUtils.getBitmapByPath(path);
					dos.write(ImageUtils.getBitmapByte(bitmap));
					bitmap.recycle();
					dos.writeBytes(end);
				}
			}
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();
			dos.close();

			return new JSONObject(new String(HttpUtils.readAll(con.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
