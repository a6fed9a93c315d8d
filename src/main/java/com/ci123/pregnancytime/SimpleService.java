/*
 * Runs a started-only background service whose every start launches a worker thread that reads
 * timestamps from the shared "yunqi_user_info" preferences and, once enough time has passed,
 * uploads queued photo records, fetches an age string and polls a count of new posts and messages.
 * Each request runs on its own thread and hands parsed JSON to the main-thread handler as message
 * 0 (poll result) or 1 (age result). Each timestamp is saved before its request starts, so a
 * failed request still waits out the full interval. Between midnight and 6 o'clock the poll is
 * skipped and the saved poll time is moved forward instead.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;

import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SimpleService extends Service {
	/**
	 * The user id is appended to this prefix to build the poll request passed to getMsgNum.
	 */
	String notice_url="http://www.qubaobei.com/ios/api/adr_msg_up.php?msg_id=";
	/**
	 * Last combined count that produced a notification, so repeated polls with the same total stay
	 * silent; it starts at 0 with each new service instance.
	 */
	private int cur_num=0;
	private NotificationManager mNManager;
	/**
	 * Static, so one list is shared by the whole process; updateWidgetIdList replaces its
	 * contents.
	 */
	public  static ArrayList<Integer> widgetIdList = new ArrayList<Integer>();
	public static final int NOTIFY_ID = 1102;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	  @SuppressLint("SimpleDateFormat")
	@Override
	  @SuppressWarnings("deprecation")
	  public void onStart(Intent intent, int startId) {
	  // A null intent returns before super.onStart, so no check thread starts.
	  if(intent==null) return;
		super.onStart(intent, startId);

	       new Thread(new Runnable() {
	           @Override
	           public void run() {
	           
				long now=System.currentTimeMillis();
				// MODE_MULTI_PROCESS makes these reads pick up values written by other processes.
				final SharedPreferences sharedPreferences = getSharedPreferences("yunqi_user_info", MODE_MULTI_PROCESS);
				String yunqi_id=Utils.getSharedPreferences(SimpleService.this, "qq_uid");
				// A missing key reads as 0, so on the first run the elapsed time far exceeds one
				// hour and the upload runs.
				long del1=now-sharedPreferences.getLong(
						"last_upload_camera_msg", 0);
				if(yunqi_id.length()>0 && del1>=1*60*60*1000){
					sharedPreferences.edit()
					.putLong("last_upload_camera_msg",System.currentTimeMillis()).commit();
					uploadCameraMsg();
				}
				long del2=now-sharedPreferences.getLong(
						"last_get_days", 0);
				if(yunqi_id.length()>0 && del2>=1*60*60*1000){
					sharedPreferences.edit()
					.putLong("last_get_days",System.currentTimeMillis()).commit();
					getDays("http://baby.ci123.com/yunqi/android_v4/getUserInfo.php?uid="+yunqi_id);
				}
				Time t = new Time();
		        t.setToNow(); 
			// Hours 0 to 5.
			if(t.hour<6){
					// Before 6 o'clock: move the last check time to 05 o'clock of today, keeping minutes and seconds
					long tmp=Long.parseLong(sharedPreferences.getString(
							"last_get_msg_time", "0"));
					if(tmp!=0){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d2=new Date();
					d2.setTime(System.currentTimeMillis());;
					String str2=sdf.format(d2);
					Date d=new Date();
					d.setTime(tmp);
					String str=sdf.format(d);
					// The first 11 characters are the date and its trailing space, "05" replaces
					// the hour and substring(13) keeps ":mm:ss"; a last poll at 23:47:12
					// yesterday, seen at 03:10, becomes 05:47:12 today, so after 6 o'clock the
					// interval is measured from that time.
					String new_str=str2.substring(0, 11)+"05"+str.substring(13);
					
					try {
						Date d3=sdf.parse(new_str);
						sharedPreferences.edit()
						.putString("last_get_msg_time", d3.getTime()+"").commit();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					}
				}else{
					
					// The longer since the last user action, the longer the polling interval
					String lastDate=sharedPreferences.getString("last_action", "");
					// 1,000,000,000 ms is about 11.6 days, so with no recorded action the hourly
					// tier applies.
					long m=1000000000;
					if(!lastDate.equals("")){
					long m1=System.currentTimeMillis();
					long m2=Long.parseLong(lastDate);
					m=m1-m2;
					}
					// Tiers by time since the last action: under 1 hour polls every 4 minutes,
					// under 2 hours every 10, under 5 hours every 20, otherwise hourly; an action
					// 90 minutes ago gives 10 minutes.
					if(m<1*60*60*1000){
						del=4*60*1000;
					}else if(m<2*60*60*1000){
						del=10*60*1000;
					}else if(m<5*60*60*1000){
						del=20*60*1000;
					}else{
						del=60*60*1000;
					}
				long del3=now-Long.parseLong(sharedPreferences.getString(
						"last_get_msg_time", "0"));
				
				if(yunqi_id.length()>0 && del3>=del){
					sharedPreferences.edit()
					.putString("last_get_msg_time",System.currentTimeMillis()+"").commit();
					getMsgNum(notice_url+yunqi_id);
				}
				}
	           }
	      }).start();
	      
	  }
	  
	  
		public boolean isWiFiActive(Context inContext) {
		    Context context = inContext.getApplicationContext();
		    ConnectivityManager connectivity = (ConnectivityManager) context
		            .getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (connectivity != null) {
		        NetworkInfo[] info = connectivity.getAllNetworkInfo();
		        if (info != null) {
		            for (int i = 0; i < info.length; i++) {
		                if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
		                    return true;
		                }
		            }
		        }
		    }
		    return false;
		}
		  
		  
	/**
	 * Reads the body only on HTTP 200, joining lines with no separator, and sends the parsed
	 * object as message 0; a non-JSON body is printed and other errors are dropped, so no message
	 * is sent.
	 */
	private void getMsgNum(final String url) {

		new Thread(new Runnable() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				StringBuilder str = new StringBuilder();
				HttpGet httpGet = new HttpGet(url);

				try {
					HttpResponse httpRes = httpClient.execute(httpGet);
					if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(httpRes.getEntity().getContent()));
						String s = buffer.readLine();
						while (s != null) {
							str.append(s);
							s = buffer.readLine();
						}
						try {
							JSONObject json = new JSONObject(str.toString());
							Message m = Message.obtain();
							m.what = 0;
							m.obj = json;
							handler.sendMessage(m);
							// The JSON is already parsed and handed off, so the request can be
							// aborted.
							httpGet.abort();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				} finally {
					// closes the reply's stream and the client's connections on every path
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	int count1=359;
	int count2=719;
	int count3=719;
	/**
	 * Poll interval in milliseconds, assigned by onStart's tiers before each comparison.
	 */
	int del=12*60;
	/**
	 * Created with no Looper argument while the service is constructed, so handleMessage runs on
	 * the main thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler= new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Missing fields stay "0"; post_num "2" and mess_num "3" give 5, which posts a notice
			// unless cur_num is already 5.
			if(msg.what==0){	
				String post_num="0";
				String mess_num="0";
				int nums;
				try {
					post_num=((JSONObject)msg.obj).getString("post_num");
					mess_num=((JSONObject)msg.obj).getString("mess_num");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nums=Integer.parseInt(post_num)+Integer.parseInt(mess_num);
				int types=1;
			// A total of 0 leaves cur_num unchanged, so a later return to that same earlier total
			// posts nothing.
			if(nums>0){
				if(cur_num!=nums){
				setStatusNotice(post_num,mess_num,nums,types);
				cur_num=nums;
				}
			}

			}else if(msg.what==1){	
				String age_str="0";
				try {
					age_str=((JSONObject)msg.obj).getString("age_str");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(!age_str.equals("0")){
					final SharedPreferences sharedPreferences = SimpleService.this.getSharedPreferences("yunqi_user_info", MODE_MULTI_PROCESS);
					sharedPreferences.edit()
					.putString("age_str", age_str).commit();
				}
			}


			
		}
		
	};
	

	
	/**
	 * Builds a status-bar notice that opens Home with goto 3 and both counts; types is not read,
	 * and any exception is swallowed, so a failure just shows nothing.
	 */
	@SuppressWarnings({"static-access", "deprecation"})
	protected void setStatusNotice(String post_num,String mess_num,int  total,int types){
		
		try{
			String ns = Context.NOTIFICATION_SERVICE;
			mNManager = (NotificationManager) getSystemService(ns);
			Notification notification = new Notification(R.drawable.status,"亲子时光",System.currentTimeMillis());
			Context context = getApplicationContext();
			CharSequence contentTitle = "亲子时光";

			CharSequence contentText = "您有新的消息("+total+")";
			
			
				ComponentName comp1 = new ComponentName(context, "com.ci123.pregnancytime.home.Home");
				Intent msgIntent = new Intent().setComponent(comp1);
				// CLEAR_TOP plus RESET_TASK_IF_NEEDED brings Home to the front of its task instead
				// of stacking another copy.
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				
				Bundle bundle = new Bundle();
				bundle.putInt("goto", 3);
				bundle.putInt("mymessage_post_num", Integer.parseInt(post_num));
				bundle.putInt("mymessage_mess_num", Integer.parseInt(mess_num));
				msgIntent.putExtras(bundle);
				// Request code 0 with FLAG_IMMUTABLE fixes the extras when the PendingIntent is
				// created.
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, msgIntent, PendingIntent.FLAG_IMMUTABLE);

			Time t = new Time();
	        t.setToNow(); 

	        // Sound and light only from 9:00 to 20:59; outside those hours the notice is silent.
	        if(t.hour>=9 && t.hour<21){
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults|=Notification.DEFAULT_LIGHTS;
	        }
			 
	          // AUTO_CANCEL removes the notice when it is tapped.
	          notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// Every post uses NOTIFY_ID, so each replaces the previous notification.
			mNManager.notify(NOTIFY_ID, notification);
		}	
		catch(Exception exception){}	
			
	}

	@Override  
	public void onDestroy() {    
	    super.onDestroy(); 
	}
	
	/**
	 * Clears first, then copies each id in order; a null array throws after the list is already
	 * empty.
	 */
	public static void updateWidgetIdList(int[] tmp){
		widgetIdList.clear();
		for(int i=0;i<tmp.length;i++)
			widgetIdList.add(tmp[i]);
	}
	
	/**
	 * Today's date as yyyy-MM-dd in the device's time zone.
	 */
	public String getDate(){
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");

		Date dd = new Date();
		
		return ft.format(dd);
	}
	
	 /**
	  * Whole days from time2 to time1, minus one: the 10th and the 7th of one month give 3 days
	  * and return 2; a parse failure leaves 0 and returns -1.
	  */
	 public long getQuot(String time1,String time2){
		 long quot=0;
		  SimpleDateFormat ft=new SimpleDateFormat("yyyy-MM-dd");
		  try {
		  Date date1=ft.parse(time1);
		  Date date2=ft.parse(time2);
		  quot=date1.getTime()-date2.getTime();
		  quot=quot/1000/60/60/24;
		  }catch(Exception e){
		  e.printStackTrace();
		  }
		  return (quot-1);
		 }

	@SuppressLint({ "HandlerLeak", "Recycle" })
	@SuppressWarnings("unused")
	private void getDays(final String url) {
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				StringBuilder str = new StringBuilder();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse httpRes = httpClient.execute(httpGet);
					if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(httpRes.getEntity().getContent()));
						String s = buffer.readLine();
						while (s != null) {
							str.append(s);
							s = buffer.readLine();
						}
						try {
							JSONObject json = new JSONObject(str.toString());
							Message m = Message.obtain();
							m.what = 1;
							m.obj = json;
							handler.sendMessage(m);
							httpGet.abort();
						} catch (JSONException e) {
							count1=358;
						}
					}
				} catch (Exception e) {
				} finally {
					// closes the reply's stream and the client's connections on every path
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	

	@SuppressLint("SimpleDateFormat")
	private void uploadCameraMsg(){
		final SharedPreferences sharedPreferences = SimpleService.this
				.getSharedPreferences("yunqi_user_info", MODE_MULTI_PROCESS);
		// The id comes from the "uid" key here, while onStart's check reads "qq_uid" through
		// Utils.
		String yunqi_id=sharedPreferences.getString("uid", "");
		try {
		JSONObject json=new JSONObject();
		json.put("uid", yunqi_id);
		JSONArray arr=new JSONArray();
		String str=sharedPreferences.getString("take_pic_msg", "");
		// Text shorter than 5 characters skips the upload, as does any exception from the outer
		// try.
		if(str.length()>=5){
		String[] strs=str.split("-!-");
		for(int i=0;i<strs.length;i++){
			if(strs[i].length()>0){
				// Each record is "name-----time", so "a.jpg-----12:00-!-b.jpg-----12:05" yields
				// two entries; a record without the separator throws and the outer catch drops the
				// whole upload.
				String[] tmp_strs=strs[i].split("-----");
				JSONObject tmp=new JSONObject();
				tmp.put("pic_name", tmp_strs[0]);
				tmp.put("time", tmp_strs[1]);
				arr.put(tmp);
			}
		}
		json.put("take_pic", arr);
		final Map<String, String> params = new HashMap<String, String>(); 
		params.put("data", json.toString());
        // Runs on another thread, so the checks in onStart go on without waiting for the upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	JSONObject obj=UploadUtil.upload("http://www.qubaobei.com/ios/api/pic_count.php",params, new ArrayList<String>());
            	
				if(obj!=null){
					try {
						if(obj.getString("ret").equals("1")){
							sharedPreferences.edit()
							.putString("take_pic_msg", "").commit();
						}
					} catch (JSONException e) {

					}
				}
            }
        }).start();
		}
		}catch(Exception e){

		}
	}
}
