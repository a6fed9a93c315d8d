/*
 * Shows the user's message list, fetched page by page as JSON on background threads and handed to
 * the UI thread through one Handler keyed by message codes. initView builds the view, appends the
 * stored user id to the base query and starts the first load. Pull-to-refresh reloads page 1, and
 * load-more asks for the next page and appends it. When page 1 fails or comes back empty, the
 * per-user cache file written on each fetch is shown instead. Tapping a row marks it read locally
 * and remotely, then opens a post or time-comment screen according to msg_type; the popup button
 * marks everything read and reloads.
 */
package com.ci123.pregnancytime.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.PostDetail;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.TimeComment;
import com.ci123.pregnancytime.adapter.MessageAdapter;
import com.ci123.pregnancytime.base.BaseFragment;
import com.ci123.pregnancytime.mywidget.PostPopView;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.utils.GetRedDotUtils;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private Button controlBtn;
	private Activity activity;
	private LayoutInflater layoutInflater;
	private View view;
	private ImageView loading1;
	private AnimationDrawable mAnimationDrawable1;
	private XListView xListView_post;
	private MessageAdapter postAdapter;
	/**
	 * Base query that initView completes by appending qq_id; each request then adds its own page
	 * parameter.
	 */
	String url = "http://www.momapp.example/ios/time/adr_msg_get.php?user_id=";
	private TextView load_none1;
	/**
	 * Becomes true after the first loadPost, so the full-screen spinner appears only on the
	 * initial load and later loads rely on the list's header and footer.
	 */
	private boolean hasLoadedPost = false;
	private JSONArray jsonCacheObject = new JSONArray();
	private JSONObject jsonobject_post = new JSONObject(); 
	/**
	 * Backing list shared with MessageAdapter; it is cleared and appended only inside handler
	 * callbacks, which run on the UI thread.
	 */
	private List<JSONObject> postList = new ArrayList<JSONObject>();
	private String jsonFileName = "";
	/**
	 * SharedPreferences key holding the last update time as a millisecond string.
	 */
	private String postLastUpdateTime = "messageLastUpdateTime_time";
	private PostPopView postPopView;
	private String qq_id = "";
	public static String postSaveTime;
	/**
	 * Page of the latest request: loadPost resets it to 1 and onLoadMore increments it before each
	 * request, so after pages 1 and 2 the next load-more asks for page 3.
	 */
	private int post_currentPage = 1;
	private  boolean firstIn = true;
	/**
	 * onResume auto-scrolls only while this is true; opening a detail screen from a row clears it.
	 */
	public static boolean refresh = false;
	/**
	 * Codes for handler messages; WHAT_DID_LOAD_POST is 0, which is the code initView passes to
	 * loadPost.
	 */
	private static final int WHAT_DID_LOAD_POST = 0;
	private static final int WHAT_DID_REFRESH_POST = 1;
	private static final int WHAT_DID_LOAD_MORE_POST = 2;
	private static final int MESSAGE_READ = 3;
	private static final int MESSAGE_READ_ALL = 4;
	private static final int WHAT_DID_LOAD_POST_NO_DATA = 41;
	private static final int WHAT_DID_REFRESH_AUTO = 61;
	private static final int WHAT_DID_LOAD_POST_NO_MORE_DATA = 51;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view is inflated here rather than in onCreateView, so one view instance is reused
		// whenever the fragment's view is recreated.
		super.onCreate(savedInstanceState);
		initView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The reused view may still sit in an earlier container; it is detached first, because
		// returning a view that already has a parent makes Android throw IllegalStateException.
		ViewGroup vp = (ViewGroup) view.getParent();
		if (vp != null) {
			vp.removeAllViewsInLayout();
		}
		return view;
	}

	@SuppressLint("SimpleDateFormat")
	public void initView() {
		activity = getActivity();
		layoutInflater = activity.getLayoutInflater();
		view = layoutInflater.inflate(R.layout.fragment_message, null);
		load_none1 = (TextView) view.findViewById(R.id.load_none1);
		loading1 = (ImageView) view.findViewById(R.id.loading1);
		controlBtn = (Button) view.findViewById(R.id.control_btn);
		xListView_post = (XListView) view.findViewById(R.id.msgListView);
		xListView_post.setPullLoadEnable(true);
		xListView_post.setDividerHeight(0);
		// The footer stays hidden until loadPostData receives a full page.
		xListView_post.setFooterDisplay(false);
		xListView_post.setXListViewListener(pulldownlistener_post);
		postAdapter = new MessageAdapter(activity, postList);
		mAnimationDrawable1 = (AnimationDrawable) loading1.getBackground();
		xListView_post.setHeadBackgroundColor("#FBF7EC");
		xListView_post.setFootBackgroundColor("#FBF7EC");
		xListView_post.setOnItemClickListener(this);
	    postSaveTime = Utils.getSharedPreferences(activity, postLastUpdateTime);
	    // Without a stored time, the current time is used, so the header never shows an empty
	    // timestamp.
	    if("".equals(postSaveTime)){
		  postSaveTime = System.currentTimeMillis()+"";
	    }
	    qq_id = Utils.getSharedPreferences(activity, "qq_uid");
		// Cache file named per user, so different accounts do not read each other's cached
		// messages.
		jsonFileName = "messagefragment_" + qq_id + ".txt";
	    url += qq_id;
		xListView_post.setAdapter(postAdapter);
		xListView_post.setLastUpdateTime(postSaveTime);
		xListView_post.setVisibility(View.GONE);
		// No delay, and code 0 makes the handler treat the result as the first load.
		loadPost(0,0);
		postPopView = new PostPopView(activity,popViewOnClick);
		postPopView.btn1.setText("全部已读");
		postPopView.btn1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// Swaps the pressed and normal backgrounds and opens the popup on release; returning true
		// consumes every touch event.
		controlBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					controlBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_hover));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					controlBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point));
					postPopView.showAsDropDown(controlBtn, 0, 0);
				}
				return true;
			}
		});
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent;
		String msg_type = "", msg_id = "", baby_id = "", time_id = "", post_id = "";
		String states = "";
		TextView msgContent = (TextView) view.findViewById(R.id.msgContent);
		TextView msgReplyNum = (TextView) view.findViewById(R.id.msgReplyNum);
		msgReplyNum.setVisibility(View.INVISIBLE);
		// Reply count shown in the row; together with the old states value it decides whether the
		// bottom tips are refreshed.
		int shareNum = Integer.parseInt(msgReplyNum.getText().toString());
		String content = msgContent.getText().toString();
		Spanned spannedContent = Html.fromHtml("<font  color='#B2B5BA'>" + content + "</font>");
		// The adapter id is used as the index into postList.
		String post_index  = String.valueOf(id);
		int post_position = Integer.parseInt(post_index);
		try {
			// states is read before being overwritten with "1", so the old value can still show
			// below whether the message was unread ("0").
			states = postList.get(post_position).getString("states");
			postList.get(post_position).put("states", "1");
			msg_type = postList.get(post_position).getString("msg_type");
			msg_id = postList.get(post_position).getString("msg_id");
			// msg_time and msg_comment rows carry baby_id and time_id, msg_post rows carry
			// post_id, and other types leave these empty.
			if(msg_type.equals("msg_time") || msg_type.equals("msg_comment")){
				baby_id = postList.get(post_position).getString("baby_id");
				time_id = postList.get(post_position).getString("time_id");
			}else if(msg_type.equals("msg_post")){
				post_id = postList.get(post_position).getString("post_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String nickname = Utils.getBabySharedPreferencesDefault(activity,baby_id, "baby_nickname", "");
		//消息已读
		readPost(msg_id);
		// The bottom tips are recounted only when the row showed a positive count and had been
		// unread.
		if(shareNum > 0 && states.equals("0")){
		  GetRedDotUtils.getInstance().updateBottomTips();
		}
		//帖子消息
		if (msg_type.equals("msg_post")){
			refresh = false;
			msgContent.setText(spannedContent);
			intent = new Intent(activity, PostDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("post_id", post_id);
	   		bundle.putString("msg_id", msg_id);
			intent.putExtras(bundle);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else if(msg_type.equals("msg_community") || msg_type.equals("msg_relate")){
	    }else{
	    	refresh = false;
			msgContent.setText(spannedContent);
			intent = new Intent(activity, TimeComment.class);
			Bundle bundle = new Bundle();
			bundle.putString("user_id", qq_id);
			bundle.putString("baby_id", baby_id);
			bundle.putString("time_id", time_id);
			bundle.putString("baby_name", nickname);
			intent.putExtras(bundle);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	    }
	}
	
	public void readPost(String msg_id){
		// Marks one message read on the server; the response is ignored, and MESSAGE_READ only
		// lets the handler hide the spinner.
		final String readString = "http://www.momapp.example/ios/api/adr_msg_up.php?msg_id=" + msg_id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils.getHttpJsonObject(readString);
				Message msg = Message.obtain();
				msg.what = MESSAGE_READ;
				handler.sendMessage(msg);
			}
		}).start();
	}
	public void readAllPost(){
		// Clears all messages for this user; when it finishes, the handler reloads page 1.
		final String readAllStr = "http://www.momapp.example/ios/time/adr_msg_clear.php?user_id=" + qq_id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils.getHttpJsonObject(readAllStr);
				Message msg = Message.obtain();
				msg.what = MESSAGE_READ_ALL;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * 进入加载主界面数据
	*/
	public void loadPost(final long millseconds,final int messageWhat) {
		// millseconds delays the request (1000 on refresh). messageWhat is the code sent with the
		// parsed list when page 1 has data; a null response, a missing data key or an empty array
		// sends WHAT_DID_LOAD_POST_NO_DATA instead.
		if (!hasLoadedPost) {
			xListView_post.setVisibility(View.GONE);
			loading1.setVisibility(View.VISIBLE);
			loading1.post(new Runnable() {
				@Override
				public void run() {
					mAnimationDrawable1.start();
				}
			});
		}
		hasLoadedPost = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(millseconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reset to 1 so a later load-more continues from page 2.
				post_currentPage = 1;
				String first_url = url + "&page=" + post_currentPage;
				jsonobject_post = HttpUtils.getHttpJsonObject(first_url);
				if (jsonobject_post != null) {
					try {
						JSONArray dataArray = jsonobject_post.getJSONArray("data");
						// The cache is written before the emptiness check, so an empty array also
						// replaces the cache and the fallback then finds nothing and shows the
						// empty state.
						HttpUtils.saveJsonCache(activity, jsonFileName, dataArray);
						if (dataArray == null || dataArray.length() == 0) {
							handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_DATA);
						} else {
							List<JSONObject> list = getPostJsonToList(dataArray);
							Message message = Message.obtain();
							message.what = messageWhat;
							message.obj = list;
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
					    handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_DATA);
					    e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_DATA);
				}
			}
		}).start();
	}
	/**
	 * Copies array elements into a list; if an element is not an object, the exception ends the
	 * loop and the items collected so far are returned.
	 */
	public  List < JSONObject >  getPostJsonToList(JSONArray jsonArray) {
		List < JSONObject > jsonList = new ArrayList < JSONObject > ();
		JSONObject jsonObject = null;
		try {
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				jsonObject = jsonArray.getJSONObject(i);
				jsonList.add(jsonObject); }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonList;
	}
	/**
	 * Replaces the list contents. With fewer than 20 items, for example 12, the load-more footer
	 * is hidden; with 20 or more it is shown and enabled.
	 */
	public void loadPostData(List<JSONObject> temp) {
		postList.clear();
		xListView_post.setVisibility(View.VISIBLE);
		load_none1.setVisibility(View.GONE);
		int tempLen = temp.size();
		for (int i = 0; i < tempLen; i++) {
			postList.add(temp.get(i));
		}
		if (postList.size() < 20) {
			xListView_post.setPullLoadEnableInVisiable(false);
		} else {
			xListView_post.setFooterDisplay(true);
			xListView_post.setPullLoadEnable(true);
		}
	}
	private View.OnClickListener popViewOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_btn1:
				// With no network only a toast appears; the popup is dismissed either way.
				if(!HttpUtils.isNetworkConnected(activity)){
					ToastUtils.getInstance().showToast(activity, "网络异常，请检查网络~", Toast.LENGTH_SHORT);
				}else{
					readAllPost();

				}
				break;
			default:
				break;
			}
			postPopView.dismiss();
		}
	};
	
	
	XListView.IXListViewListener pulldownlistener_post = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			// Waits one second, then reloads page 1 under the refresh code.
			loadPost(1000, WHAT_DID_REFRESH_POST);
		}
		@Override
		public void onLoadMore() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						// Load-more runs only when the list has items; otherwise NO_DATA triggers
						// the cache fallback.
						if (postList != null && postList.size() != 0) {
							// The page is advanced before the request and is not rolled back if
							// the request fails.
							post_currentPage++;
							String more_url;
							more_url = url;
							more_url += ("&page=" + post_currentPage);
							JSONObject more_jsonObject = HttpUtils.getHttpJsonObject(more_url);
							if (more_jsonObject != null) {
								JSONArray dataArray = more_jsonObject.getJSONArray("data");
								if (dataArray == null || dataArray.length() == 0) {
									handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_MORE_DATA);
								} else {
									List<JSONObject> list = getPostJsonToList(dataArray);
									Message message = Message.obtain();
									message.obj = list;
									message.what = WHAT_DID_LOAD_MORE_POST;
									handler.sendMessage(message);
								}
							} else {
								handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_MORE_DATA);
							}
						} else {
							handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_DATA);
						}
					} catch (Exception e) {
						// Any exception here, including an interrupted sleep or a missing data
						// key, hides the footer as though no more pages existed.
						handler.sendEmptyMessage(WHAT_DID_LOAD_POST_NO_MORE_DATA);
						e.printStackTrace();
					}
				}
			}).start();
		}
	};
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every message, including MESSAGE_READ, stops and hides the initial spinner.
			if (mAnimationDrawable1.isRunning()) {
				mAnimationDrawable1.stop();
			}
			loading1.setVisibility(View.GONE);
			switch (msg.what) {
			case WHAT_DID_LOAD_POST:
				List<JSONObject > temp_p = (List<JSONObject>) msg.obj;
				loadPostData(temp_p);
				xListView_post.setLastUpdateTime(postSaveTime);
				postAdapter.notifyDataSetChanged();
				stopLoad();
				break;
			case WHAT_DID_REFRESH_POST:
				List<JSONObject>  list1 =  (List<JSONObject> ) msg.obj;
				loadPostData(list1);
				xListView_post.setLastUpdateTime(postSaveTime);
				postAdapter.notifyDataSetChanged();
				stopLoad();
				break;
			// Appends without the 20-item check, so the footer state from the last full load is
			// kept.
			case WHAT_DID_LOAD_MORE_POST:
				List<JSONObject> temp = (List<JSONObject> ) msg.obj;
				int tempLen = temp.size();
				for (int i = 0; i < tempLen; i++) {
					postList.add(temp.get(i));
				}
				stopLoad();
				postAdapter.notifyDataSetChanged();
				break;
			case WHAT_DID_LOAD_POST_NO_DATA:
				// Falls back to the cached page-1 array; if it is missing or empty, the
				// empty-state label replaces the list.
				jsonCacheObject = HttpUtils.readJsonCache(activity, jsonFileName);
				if (jsonCacheObject == null || jsonCacheObject.length() <= 0){
					xListView_post.setVisibility(View.GONE);
					load_none1.setVisibility(View.VISIBLE);
				}else{
					List<JSONObject> temp_list = getPostJsonToList(jsonCacheObject);
					loadPostData(temp_list);
					postAdapter.notifyDataSetChanged();
				}
				stopLoad();
				break;
		    case WHAT_DID_LOAD_POST_NO_MORE_DATA:
			    xListView_post.setPullLoadEnableInVisiable(false);
			    postAdapter.notifyDataSetChanged();
			    stopLoad();
				break;
		    case MESSAGE_READ:
		    	break;
		    case MESSAGE_READ_ALL:
		    	// Reloads page 1 as a first load, hides the message badge held by Home and
		    	// confirms with a toast.
		    	loadPost(0,WHAT_DID_LOAD_POST);
		    	Home.fragment3_update.setVisibility(View.GONE);
		    	Toast.makeText(activity, "消息全部已读", Toast.LENGTH_SHORT).show();
		    	stopLoad();
		    	break;
		    case WHAT_DID_REFRESH_AUTO:
		    	// Scrolls to the top and opens the header, as on an automatic refresh.
		    	setListViewPos(0);
		    	xListView_post.setHeaderHeight();
		    	break;
			}
		}
	};
	/**
	 * Runs after every load outcome, so the stored and displayed time marks the latest attempt,
	 * even a failed one.
	 */
	private void stopLoad(){
		xListView_post.stopRefresh();
		xListView_post.stopLoadMore();
		postSaveTime = String.valueOf(System.currentTimeMillis());
		Utils.saveSharedPreferences(activity, postLastUpdateTime, postSaveTime);
	}
	private void setListViewPos(int pos) {
		// Smooth scrolling is used from FROYO upward; older versions jump straight to the
		// position.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			xListView_post.smoothScrollToPosition(pos);
		} else {
			xListView_post.setSelection(pos);
		}
	}
	/**
	 * 判断红点是否存在，然后是否需要refresh
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped; later resumes scroll to the top when refresh is set and the
		// stored bottom-tip count is positive.
		int num = Utils.readIntSharedPreferences(activity, "bottom_tip_num", 0);
		if(!firstIn && MessageFragment.refresh && num > 0){
			handler.sendEmptyMessage(WHAT_DID_REFRESH_AUTO);
		}
		firstIn = false;
		// The red dot is updated on every resume, including the first.
		GetRedDotUtils.getInstance().updateRedDot(qq_id,activity);
	}
	
	@Override
	public void onDestroy() {
		// The adapter is detached before the fragment is destroyed.
		xListView_post.setAdapter(null);
		super.onDestroy();
	}
	
	
}
