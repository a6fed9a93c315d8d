/*
 * Runs a picture upload off the main thread and reports through a Handler that must not be null.
 * onPreExecute shows a toast and sends a what-100 start message; the toast text depends on type.
 * doInBackground passes the copied path list, a batch size of 8 and type to HttpUploadPic.
 * onPostExecute sends the result as a what-102 message; the result may be null.
 */
package com.ci123.pregnancytime.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ci123.pregnancytime.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadPhotoTask extends AsyncTask<List<String>, Void, JSONObject> {

    private List<String> pathList;   //保存照片路径的集合
    private String url;
    private Map<String, String> map;
    private Context context;
    private Handler handler;
    private int type;

    /**
     * @param url      请求路径
     * @param map      请求参数
     * @param pathList 照片Path
     */
    @SuppressWarnings("unchecked")
    public UploadPhotoTask(Context context, String url, Map<String, String> map,
                           List<String> pathList, Handler handler, int type) {
        // pathList is copied into a new list, so later changes to the caller's list do not reach
        // the upload. The map is kept by reference. The first url and map assignments are
        // overwritten at once.
        this.context = context;
        this.pathList = new ArrayList<String>();
        this.url = "";
        this.map = new HashMap<String, String>();
        this.url = url;
        this.map = map;
        this.pathList.clear();
        this.pathList.addAll(pathList);
        this.handler = handler;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        if (type == 1) {
            ToastUtils.getInstance().showToast(context, "开始更改背景", Toast.LENGTH_LONG);
        } else {
            ToastUtils.getInstance().showToast(context, "开始处理数据", Toast.LENGTH_LONG);
        }

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        // The start message never carries a size of 0: an empty list reports 1, and the index
        // starts at 1.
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
        // The execute arguments are ignored, and the list given to the constructor is used. The
        // application context is passed rather than the task's own context.
        return HttpUploadPic.getInstance().doUploadPhoto(context.getApplicationContext(), url, map, pathList, 8, handler, type);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Message msg = Message.obtain();
        msg.what = 102;
        msg.obj = result;
        // arg1 carries type, so whoever receives the message can tell which kind of upload
        // finished.
        msg.arg1 = type;

        handler.sendMessage(msg);
    }


}
