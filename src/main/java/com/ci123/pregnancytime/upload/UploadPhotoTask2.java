/*
 * Runs a batched picture upload with capture times off the main thread. The constructor turns each
 * millisecond string into "yyyy-MM-dd HH:mm:ss" text in the device's default time zone.
 * onPreExecute shows a toast and sends a what-100 start message; its size is at least 1.
 * doInBackground uploads through HttpUploadPic2. onPostExecute sends the JSON result, possibly
 * null, as a what-102 message.
 */
package com.ci123.pregnancytime.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ci123.pregnancytime.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadPhotoTask2 extends AsyncTask<List<String>, Void, JSONObject> {

    private List<String> pathList;   //保存照片路径的集合
    private List<String> timeList;
    private String url;
    private Map<String, String> map;
    private Context context;
    private Handler handler;
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf;

    /**
     * @param url       请求路径
     * @param map       请求参数
     * @param pathList  照片Path
     * @param time_list 照片时间（毫秒）
     */
    @SuppressWarnings("unchecked")
    public UploadPhotoTask2(Context context, String url, Map<String, String> map,
                            List<String> pathList, List<String> time_list, Handler handler) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        this.context = context;
        this.pathList = new ArrayList<String>();
        this.timeList = new ArrayList<String>();
        this.url = "";
        this.map = new HashMap<String, String>();
        this.url = url;
        this.map = map;
        this.pathList.clear();
        this.pathList.addAll(pathList);
        this.timeList.clear();
        // The times stay in the same order as the paths, because HttpUploadPic2 pairs them by
        // index. A time that is not a number throws NumberFormatException here, on the caller's
        // thread, before the task runs.
        for (int i = 0; i < time_list.size(); i++) {
            String time = sdf.format(Long.parseLong(time_list.get(i)));
            timeList.add(time);
        }
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        ToastUtils.getInstance().showToast(context, "开始处理数据", Toast.LENGTH_LONG);

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        // An empty list reports a size of 1, so the start message never carries 0.
        if (pathList.size() != 0) {
            bundle.putInt("size", pathList.size());
        } else {
            bundle.putInt("size", 1);
        }
        bundle.putInt("index", 1);
        msg.setData(bundle);
        msg.what = 100;
        handler.sendMessage(msg);
    }

    @Override
    protected JSONObject doInBackground(List<String>... params) {
        // Uploads in batches of 8. The result comes from the last batch and is null if any batch
        // failed.
        return HttpUploadPic2.getInstance().doUploadPhoto(context.getApplicationContext(), url, map, pathList, timeList, 8, handler);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Message msg = Message.obtain();
        msg.what = 102;
        msg.obj = result;
        // arg1 is always 0 here.
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

}
