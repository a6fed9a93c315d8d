/*
 * Uploads image files as multipart/form-data POSTs and parses each server reply as a JSON object.
 * doUploadPhoto splits the path list into batches and calls postWithoutResponse once per batch. It
 * passes the batch number and the total count, so progress messages (what = 101, with "index" and
 * "size") sent to an optional Handler count across the whole upload. Each request writes the form
 * fields, then each picture decoded, rotated by the degree ImageUtils reads for it and re-encoded,
 * then the closing boundary. Errors are printed and leave that request's result null.
 */
package com.ci123.pregnancytime.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.ci123.pregnancytime.utils.ImageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpUploadPic {

	private static HttpUploadPic instance = null;
	public static final int HTTP_ARGUMENT_ERR = -1001; // 传入参数错误
	public static final int HTTP_RESPONSE_EMPTY = -1002; // 返回数据为空
	public static final int HTTP_URL_ERR = -1003; // url错误或未联网
	public static final int HTTP_GZIP_ERR = -1004; // GZIP解码错误
	public static final int HTTP_CANCELED = -1005; // 主动取消连接
	public static final int HTTP_EXCEPTION = -1006; // 异常
	// HttpURLConnection的timeout时间
	public static final int TIMEOUT = 30 * 1000;
	private static final int BUF_LEN = 512;
	HttpURLConnection connection = null;
	byte[] tmpBuf = new byte[BUF_LEN];
	byte[] tmpBuf2 = new byte[BUF_LEN * 2];

	// 私有构造函数
	private HttpUploadPic() {
	}

	// 获得单例对象
	public static synchronized HttpUploadPic getInstance() {
		if (instance == null) {
			instance = new HttpUploadPic();
		}
		return instance;
	}

	/**
	 * Sends files in batches of num per request and returns the last batch's response, or null if
	 * any batch failed. An empty list still sends one request with form fields only. num must be
	 * positive.
	 */
	public JSONObject doUploadPhoto(Context context,String url, Map<String, String> data,
			List<String> file,int num ,Handler handler,int bitmapType) {
		JSONObject results = null;
		int times = 0;
		List<String> pathList = null;
		// Ceiling division: 7 files with num 3 give 3 batches of 3, 3 and 1.
		if (file.size()%num == 0) {
			times = file.size()/num;
		}else {
			times = file.size()/num + 1;
		}
		
		// An empty list posts the fields alone, and its final progress message reports index 0 of
		// size 1.
		if (file.size() == 0) {
			results = postWithoutResponse(context, url, data, file, handler, num, 0, file.size(),bitmapType);
		}else {
			for (int i = 0; i < times; i++) {
				pathList = new ArrayList<String>();
				int index = i*num;
				// endIndex is inclusive and clamped to the last file. For the third batch of 7
				// with num 3, index 6 gives endIndex 8, which clamps to 6.
				int endIndex = index + num-1;
				if (endIndex >= file.size()-1) {
					endIndex = file.size()-1;
				}
				for (int j = index; j <= endIndex; j++) {
					pathList.add(file.get(j));
				}
				JSONObject batchResults = postWithoutResponse(context, url, data, pathList, handler, num, i, file.size(),bitmapType);
				// A failed batch keeps results null, so a later batch cannot report it as uploaded.
				if (i == 0 || results != null) {
					results = batchResults;
				}

			}
		}
		return results;
	}

	public JSONObject postWithoutResponse(Context context,String urlStr,
			Map<String, String> data, List<String> file,Handler handler,int num,int sequence,int totalNum,int bitmapType) {
		JSONObject results = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "******";
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection con = null;
		InputStream input = null;
		BufferedReader reader = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		// This is the exclusive end of this batch in the whole upload, e.g. sequence 1 with num 3
		// gives 6. It is used only by the final progress message.
		int endIndex = (sequence + 1)*num;
		try {
			con = (HttpURLConnection) url.openConnection();                  
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;" + "boundary=" + boundary);
			con.connect();
			
			dos = new DataOutputStream(con.getOutputStream());
			// Each field becomes a part with just a Content-Disposition header and a blank line,
			// then its value in the platform default charset.
			if (data != null && !data.isEmpty()) {
				for (Map.Entry<String, String> entry : data.entrySet()) {
					dos.writeBytes(twoHyphens + boundary + end);
					dos.writeBytes("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"" + end);
					dos.writeBytes(end);
					dos.write(entry.getValue().getBytes());
					dos.writeBytes(end);
				}
			}
			for (int i = 0; i < file.size(); i++) {
				if (handler != null) {
					android.os.Message message = new android.os.Message();
					message.what = 101;
					Bundle bundle = new Bundle();
					// A total of 0 is reported as size 1, so receivers never see a size of 0.
					if (totalNum == 0) {
						bundle.putInt("size", 1);
					}else
						bundle.putInt("size", totalNum);
					// Index is 1-based across all batches: with num 3, batch 1 reports 4, 5 and 6.
					bundle.putInt("index", sequence*num+i+1);
					message.setData(bundle);
					handler.sendMessage(message);
				}
				dos.writeBytes(twoHyphens + boundary + end);
				// Parts are named pic0, pic1 and so on, restarting at 0 in every batch. The
				// filename is the part of the path after its last slash.
				dos.writeBytes("Content-Disposition: form-data; name=\""
						+ "pic" + i + "\"; filename=\""
						+ file.get(i).substring(file.get(i).lastIndexOf("/")+1) + "\""
						+ end);
				dos.writeBytes("Content-Type:image/pjpeg" + end);
				dos.writeBytes(end);

				Bitmap bitmap = null;
				// bitmapType 1 decodes the file as stored, and any other value goes through
				// ImageUtils.getImage.
				if (bitmapType == 1) {
					bitmap = BitmapFactory.decodeFile(file.get(i));
				}else
				bitmap = ImageUtils.getImage(file.get(i));

				 int degree = ImageUtils.readPictureDegree(file.get(i));
				 if (degree != 0) {
				 // 旋转照片角度
				Bitmap temp = bitmap;
				 bitmap = ImageUtils.rotaingImageView(degree, bitmap);
				 temp.recycle(); // 回收资源
				 }
				dos.write(ImageUtils.getBitmapByte(bitmap));
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}

				dos.writeBytes(end);
			}
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

			dos.flush();

			// The reply is read one char at a time until end of stream and must parse as one JSON
			// object. A parse error falls to the catch and leaves results null.
			input = con.getInputStream();

			InputStreamReader isr = new InputStreamReader(input, "utf-8"); 

			reader = new BufferedReader(isr);
			StringBuffer result = new StringBuffer(); 
			while (true) {
				int nextCharacter = reader.read();
				if (nextCharacter == -1) {
					break;
				}
				result.append((char)nextCharacter);
			}
			results = new JSONObject(result.toString());

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (input != null) {
					input.close();
				}
				try {
					dos.close();
				} catch (Exception e) {

				}
				if (con != null) {
					con.disconnect();
				}

				if (baos != null) {
					baos.close();
				}
				// The final message marks the batch as done. A full batch reports its endIndex
				// capped at totalNum, and a trailing partial batch reports totalNum, so 7 files
				// with num 3 report 3, 6 and then 7. It is sent from finally, so it goes out even
				// when the request failed.
				if (handler != null) {
					android.os.Message message = new android.os.Message();
					message.what = 101;
					Bundle bundle = new Bundle();
					if ((sequence+1) <= totalNum/num) {
						if (endIndex >= totalNum) {
							bundle.putInt("index", totalNum); 
						}else
							bundle.putInt("index", endIndex); 

					}else
					bundle.putInt("index", totalNum); 
					
					
					if (totalNum == 0) {
						bundle.putInt("size", 1);
					}else
						bundle.putInt("size", totalNum);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				// 清理失败时忽略
			}
		}
		return results;

	}

}
