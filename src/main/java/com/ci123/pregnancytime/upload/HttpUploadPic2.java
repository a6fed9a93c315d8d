/*
 * Uploads pictures with their time strings as HTTP multipart POSTs and parses each reply as JSON.
 * doUploadPhoto cuts the path and time lists into batches of perPics and sends one request per
 * batch through postWithoutResponse. Each request holds the extra form fields, a semicolon-joined
 * pic_time field and one image part per picture. An optional Handler receives what-101 progress
 * messages: one before each picture and one after each request. The request counts as failed if it
 * fails or its reply does not parse. One lazily created shared instance is reached through
 * getInstance.
 */
package com.ci123.pregnancytime.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

public class HttpUploadPic2 {
    private static HttpUploadPic2 instance;
    HttpURLConnection connection;
    byte[] tmpBuf;
    byte[] tmpBuf2;
    public static final int HTTP_ARGUMENT_ERR = -1001;
    public static final int HTTP_RESPONSE_EMPTY = -1002;
    public static final int HTTP_URL_ERR = -1003;
    public static final int HTTP_GZIP_ERR = -1004;
    public static final int HTTP_CANCELED = -1005;
    public static final int HTTP_EXCEPTION = -1006;

    private static final int BUF_LEN = 512;

    public static final int TIMEOUT = 30000;

    private HttpUploadPic2() {
        connection = null;
        tmpBuf = new byte[BUF_LEN];
        tmpBuf2 = new byte[BUF_LEN * 2];
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public synchronized static HttpUploadPic2 getInstance() {
        if (instance == null) {
            instance = new HttpUploadPic2();
        }
        return instance;
    }


    /**
     * 按每批 perPics 张分批上传图片及对应时间，每批一次请求，返回最后一次请求的结果；任一批失败则返回null
     */
    @SuppressWarnings("unused")
    public JSONObject doUploadPhoto(Context context, String urlRequest,
                                    Map<String, String> postParameters, List<String> pathList,
                                    List<String> timeList, int perPics, Handler handler) {
        JSONObject result = null;
        int allSize = pathList.size();
        // This is a ceiling division. For example, 17 pictures with perPics 8 gives 17 / 8 = 2,
        // plus 1 for the remainder, so 3 batches. A perPics of 0 throws ArithmeticException here.
        int counts = allSize % perPics == 0 ? allSize / perPics : (allSize / perPics) + 1;
        // With no pictures one request is still sent, carrying only the form fields and an empty
        // pic_time. Its total of 0 makes the progress size read 1.
        if (allSize == 0) {
            result = postWithoutResponse(context, urlRequest, postParameters, pathList, timeList, handler, perPics, 0, allSize);
        } else {
            for (int i = 0; i < counts; i++) {
                List<String> batchPathList = new ArrayList<String>();
                List<String> batchTimeList = new ArrayList<String>();
                // For batch 2 of 17 pictures with perPics 8: from is 16, lastIndex is 23 and to is
                // clamped to 16, so the batch holds one picture. timeList must be at least as long
                // as pathList or get(j) throws.
                int from = i * perPics;
                int lastIndex = (((i + 1) * perPics) - 1);
                int to = lastIndex >= allSize - 1 ? allSize - 1 : lastIndex;
                for (int j = from; j <= to; j++) {
                    batchPathList.add(pathList.get(j));
                    batchTimeList.add(timeList.get(j));
                }
                // The last response is returned, or null once any batch has failed, so a later
                // batch cannot report the lost pictures as uploaded.
                JSONObject batchResult = postWithoutResponse(context, urlRequest, postParameters, batchPathList, batchTimeList, handler, perPics, i, allSize);
                if (i == 0 || result != null) {
                    result = batchResult;
                }
            }
        }
        return result;
    }

    /**
     * The name aside, this reads the whole response body and returns it as a JSONObject. It
     * returns null after any exception, and that includes a malformed URL, which leaves url null
     * so openConnection throws. The finally block still sends the closing progress message on
     * every path.
     */
    public JSONObject postWithoutResponse(Context context, String urlStr, Map<String, String> params, List<String> pathList,  List<String> timeList, Handler handler, int perPics, int batchIndex, int total_pic) {

        // Each part is framed as "--" + boundary + CRLF, then headers, a blank line, the body and
        // a CRLF. The body ends with "--" + boundary + "--".
        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "******";
        URL url = null;

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader br = null;
        InputStream is = null;
        ByteArrayOutputStream output = null;
        boolean output_flag = false;

        // The count of pictures done once this batch completes, assuming the batch is full. For
        // batchIndex 1 and perPics 8 it is 16.
        int next_size = (batchIndex + 1) * perPics;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Connect and read timeouts are 10 seconds each; the TIMEOUT constant is not used
            // here.
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.connect();
            dos = new DataOutputStream(conn.getOutputStream());

            if (params != null) {
                if (!params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // writeBytes keeps only the low eight bits of each char, so keys and times
                        // must be ASCII. Values go through getBytes() in the platform default
                        // charset.
                        dos.writeBytes(twoHyphens + boundary + end);
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
                        dos.writeBytes(end);

                        dos.write(entry.getValue().getBytes());
                        dos.writeBytes(end);
                    }
                }
            }

            /**
             * pic_time
             */
            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + "pic_time" + "\"" + end);
            dos.writeBytes(end);

            // Each time is followed by ";". For example, two times a and b give "a;b;", and an
            // empty list gives an empty field.
            for (int i = 0; i < timeList.size(); i++) {
                dos.writeBytes(timeList.get(i) + ";");
            }
            dos.writeBytes(end);

            /**
             * picture
             */
            for (int i = 0; i < pathList.size(); i++) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 101;
                    Bundle bundle = new Bundle();
                    if (total_pic == 0) {
                        bundle.putInt("size", 1);
                    } else {
                        bundle.putInt("size", total_pic);
                    }
                    // The index is the 1-based position across the whole upload. For example,
                    // batchIndex 1, perPics 8 and i 2 give 11.
                    bundle.putInt("index", batchIndex * perPics + i + 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                dos.writeBytes(twoHyphens + boundary + end);
                // Part names restart at pic0 in every batch. The filename is the text after the
                // last '/'. A path without '/' keeps its full text, since lastIndexOf returns -1
                // and adding 1 gives 0.
                dos.writeBytes("Content-Disposition: form-data; name=\"pic" + i + "\"; filename=\"" + pathList.get(i).substring(pathList.get(i).lastIndexOf("/") + 1) + "\"" + end);
                dos.writeBytes("Content-Type:image/pjpeg" + end);   //设置内容类型
                dos.writeBytes(end);

                Bitmap bm = ImageUtils.getImage(pathList.get(i));
                int degree = ImageUtils.readPictureDegree(pathList.get(i));
                // When a nonzero degree is reported, the rotated copy replaces the decoded bitmap
                // and the original is recycled.
                if (degree != 0) {
                    android.graphics.Bitmap bm2 = ImageUtils.rotaingImageView(degree, bm);
                    bm.recycle();
                    bm = bm2;
                }

                dos.write(ImageUtils.getBitmapByte(bm));
                // The bitmap is recycled right after it is encoded, so at most one decoded
                // picture's pixels stay alive per loop.
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                    bm = null;
                }
                dos.writeBytes(end);
            }
            /* 设置结束 */
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            // The body must be flushed before getInputStream, which waits for the server's reply.
            dos.flush();

            is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            br = new BufferedReader(isr);
            StringBuffer res = new StringBuffer();
            int nextCharacter;
            // The reader reads one char at a time to the end of the stream. Text that is not a
            // JSON object makes the constructor throw, which is caught and gives null.
            while ((nextCharacter = br.read()) != -1) {
                res.append((char) nextCharacter);
            }
            return new JSONObject(res.toString());
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                try {
                    if (dos != null) {
                        dos.close();
                    }
                } catch (Exception ex) {

                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (output_flag) {
                    output.close();
                }
                // Reports progress after the request, whether it succeeded or not. For 17 pictures
                // with perPics 8 the limit is 17 / 8 = 2. Batches 0 and 1 report 8 and 16; batch 2
                // fails 3 <= 2 and reports 17. With no pictures, 1 <= 0 fails, so the index is 0
                // and the size is 1.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 101;
                    Bundle bundle = new Bundle();
                    if (batchIndex + 1 <= (total_pic / perPics)) {
                        if (next_size >= total_pic) {
                            bundle.putInt("index", total_pic);
                        } else {
                            bundle.putInt("index", next_size);
                        }
                    } else {
                        bundle.putInt("index", total_pic);
                    }

                    if (total_pic == 0) {
                        bundle.putInt("size", 1);
                    } else {
                        bundle.putInt("size", total_pic);
                    }

                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (Exception ioex) {
            }
        }
        // Reached only when an exception was caught above.
        return null;
    }
}
