/*
 * Drives the baby timeline home screen: it shows a list with a header for the current baby, draws
 * it first from per-baby preferences and a cached JSON file, then refreshes from the server on
 * background threads that post results back to handler as messages. The "hasbaby" preference
 * selects the baby; when it is empty or "0" a foreground layout covers the list and offers adding
 * a baby or entering an invite code. Pull-to-refresh replaces the list, and load-more appends
 * pages keyed by the last item's "showtime". Photo, text and background uploads run as upload
 * tasks that report to progressHandler; the canClickPublish and canChangeBg flags block new
 * actions from upload start until that handler's finish message. Taps check canClick (the user has
 * a relation to the baby) and either open the relation screen or the target screen, whose result
 * onActivityResult matches by request code.
 */
package com.ci123.pregnancytime.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ci123.pregnancytime.AddBaby;
import com.ci123.pregnancytime.BabyInfo;
import com.ci123.pregnancytime.BabyList;
import com.ci123.pregnancytime.FamilyParters;
import com.ci123.pregnancytime.InfoBgChange;
import com.ci123.pregnancytime.InputInvitationCode;
import com.ci123.pregnancytime.InviteFriends;
import com.ci123.pregnancytime.PublishState;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.RelationInfo;
import com.ci123.pregnancytime.TimeAlbum;
import com.ci123.pregnancytime.TimeComment;
import com.ci123.pregnancytime.adapter.FragmentTimeAdapter;
import com.ci123.pregnancytime.base.BaseFragment;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.upload.TaskUtil;
import com.ci123.pregnancytime.upload.UploadPhotoTask;
import com.ci123.pregnancytime.upload.UploadPhotoTask2;
import com.ci123.pregnancytime.utils.GetRedDotUtils;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HomeListener through help1BeginToTimeAlbum and help2BeginToPublishState, which start
 * the guided album and publish flows with their own request codes so onActivityResult can tell
 * them apart from normal taps.
 */
@SuppressLint("HandlerLeak")
public class TimeFragment extends BaseFragment implements View.OnTouchListener,
		View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener, HomeListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the codes
	 * for the user-info result, the foreground layout and the invite-code check are instead
	 * message "what" values for handler.
	 */
	private static final int YUN_ALBUM_REQUEST_CODE = 61;
	private static final int QIN_REQUEST_CODE = 62;
	private static final int BABYINFO_REQUEST_CODE = 63;
	private static final int PUBLISH_STATE_REQUEST_CODE = 65;
	/**
	 * Sent by the getUserInfo thread: FAILED when the HTTP call returned null, SUCCESS with the
	 * JSON in msg.obj.
	 */
	private static final int GET_USER_INFO_FAILED = 30;
	private static final int GET_USER_INFO_SUCCESS = 31;
	private static final int BG_CHANGE_REQUEST_CODE = 80;
	/**
	 * Handler messages that show or hide the no-baby foreground layout, so background code paths
	 * can change visibility through the UI thread.
	 */
	private static final int FOREGROUND_LAYOUT_VISIBLE = 71;
	private static final int FOREGROUND_LAYOUT_GONE = 72;
	private static final int ADD_BABY_REQUEST_CODE = 73;
	private static final int INPUT_CODE_REQUEST_CODE = 74;
	private static final int INVITE_PARENT_CODE = 75;
	private static final int HAS_NO_RELATION = 76;
	private static final int YUN_ALBUM_REQUEST_CODE2 = 77;
	private static final int PUBLISH_STATE_REQUEST_CODE2 = 78;
	private static final int TIME_COMMENT = 79;
	private static final int GET_BABY_INFO_REQUEST_CODE = 41;
	/**
	 * Message posted by checkWxCode's thread; msg.obj carries the JSON response or null.
	 */
	private static final int WX_CODE_SUCCESS = 1001;
	private Activity activity;
	private LayoutInflater layoutInflater;
	private View view;
	private View headerView;
	private ImageView back_btn;
	private LinearLayout back_btn_layout;
	private TextView nickname;
	private ImageView album;
	/**
	 * Covers the timeline while no baby is selected; shown by FOREGROUND_LAYOUT_VISIBLE and hidden
	 * by FOREGROUND_LAYOUT_GONE.
	 */
	private ScrollView fragment_time_foreground_layout;
	private RelativeLayout donothing;
	private LinearLayout addbaby_layout;
	private LinearLayout addCode_layout;
	private TextView addbaby_tv;
	private TextView addCode_tv;
	private ImageView info_head_bg;
	private FrameLayout babyHead_layout;
	private ImageView babyHead;
	private RelativeLayout cloudAlbum;
	private RelativeLayout qin;
	private RelativeLayout babyinfo;
	private LinearLayout invite_layout;
	private TextView tv1;
	private TextView tv2;
	private TextView invite_layout_below_tv;
	private TextView partersNum;
	private LinearLayout quick_upload;
	private TextView quick_line;
	private TextView num;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Static, so the field refers to the list of the most recently built view of any instance.
	 */
	private static XListView babyinfoXlistView;
	private FragmentTimeAdapter adapter;
	private LinearLayout quickView;
	private TextView title, relationship, time, renum;
	private ImageView pic1, pic2, relationshipIcon;
	private LinearLayout pic_layout;
	/**
	 * Last full baby-info response: read from the cache file in updateBabyViewByCache or replaced
	 * by the response of a successful refresh.
	 */
	private JSONObject jsonCacheObject = new JSONObject();
	/**
	 * Rows shown by the adapter; it is cleared, filled, appended to and shrunk only from UI-thread
	 * code in this class, and onLoadMore reads its last element before starting its thread.
	 */
	private List<JSONObject> jsonList = new ArrayList<JSONObject>();
	/**
	 * Cache file name of the form "fragmenttime_<babyId>.txt"; stays empty until a non-zero baby
	 * id is known.
	 */
	private String jsonFileName = "";

	private String yunqiid = "";
	private String qq_uid = "";
	private String headUrl = "";
	/**
	 * babyId is the baby used in requests; localBabyId is the last "hasbaby" value this fragment
	 * acted on, which onResume compares with the preference to detect a switch.
	 */
	private String babyId = "";
	private String localBabyId = "";
	private String nicknameStr = "";
	/**
	 * Preference key holding the time of the last finished load as epoch milliseconds in string
	 * form.
	 */
	private String lastUpdateTimeKey = "fragment_time_update_time_key";
	private String lastUpdateTime = "";
	private ImageLoaderNew imageLoaderTest; 
	

	private FrameLayout.LayoutParams layoutParams1,layoutParams2;

	/**
	 * True while the local preview row of a pending upload sits in quick_upload; onRefresh removes
	 * the row once a refresh finishes.
	 */
	private boolean hasQuick = false;
	/**
	 * True when the baby's stored relate_id is not "0"; every tap handler sends the user to the
	 * relation screen while it is false.
	 */
	private boolean canClick = false;
	/**
	 * Sent as is_new=1 on the first refresh after the baby changes; a successful refresh sets it
	 * to false and onResume resets it when the baby switches.
	 */
	private boolean isNew = true;
	
	/**
	 * Used only to load a page for the current uid; saveUserInfo reloads it when the server
	 * returns a uid.
	 */
	private WebView webView;
	
	private UploadPhotoTask uploadPhotoTask;
	private UploadPhotoTask2 uploadPhotoTask2;
	/**
	 * Static, so the lock survives a new instance; false from showPicAfterPiliang until
	 * progressHandler's finish message or onDestroy.
	 */
	private static boolean canClickPublish = true;
	/**
	 * False while a background or photo upload is running; the header image click shows a
	 * please-wait toast instead of opening the background picker.
	 */
	private boolean canChangeBg = true;

	/**
	 * Built-in header backgrounds indexed by baby_type minus one, so type "3" draws info_bg3; type
	 * "0" means a custom image loaded from the baby_avatar_bg URL.
	 */
	private int[] bgImgs = { R.drawable.info_bg1, R.drawable.info_bg2,
			R.drawable.info_bg3, R.drawable.info_bg4, R.drawable.info_bg5 };
	/**
	 * Message codes for handler covering the list's refresh and load-more outcomes and the removal
	 * of the quick preview row.
	 */
	private static final int WHAT_DID_REFRESH = 2;
	private static final int WHAT_DID_LOAD_MORE = 3;
	private static final int WHAT_DID_LOAD_NO_MORE = 4;
	private static final int WHAT_DID_LOAD_NO_DATA = 5;
	private static final int WHAT_DID_REFRESH_AFTER_CACHE = 6;
	private static final int WHAT_DID_STOP_LOAD = 7;
	private static final int WHAT_REMOVE_QUICK_LAYOUT = 8;
	private static final int WHAT_DID_REMOVE_FOOTER = 9;

	@Override
	public void onAttach(Activity activity) {
		// The host activity provides the help overlays; if it does not implement the interface the
		// ClassCastException is swallowed and the listener stays null.
		try {
			timeFragmentListener = (TimeFragmentListener)activity;
		} catch (Exception e) {
		}

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is built once and kept across view recreation; on later calls it is
		// detached from its old parent first, because a view that still has a parent cannot be
		// added to a new container.
		if (view == null) {
			initView();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
		return view;
	}

	@SuppressLint("InflateParams")
	private void initView() {
		// The activity is captured first because every later step, from inflating to reading
		// preferences, uses it.
		activity = getActivity();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(activity);
		layoutInflater = activity.getLayoutInflater();
		progressDialog = new ProgressDialog(activity);
		// Root passed as null, so the layout is inflated without parent layout params; the header
		// is inflated separately and added to the list below.
		view = layoutInflater.inflate(R.layout.fragment_time, null);
		headerView = layoutInflater.inflate(R.layout.fragment_time_header,
				null);
		// Clears any image selection stored by an earlier session so the next upload starts from
		// an empty selection.
		Utils.clearSelectedImages(activity);
		imageLoaderTest = ImageLoaderNew.getInstance(activity);
		back_btn = (ImageView) view.findViewById(R.id.back_btn);
		back_btn_layout = (LinearLayout) view.findViewById(R.id.back_btn_layout);
		nickname = (TextView) view.findViewById(R.id.nickname);
		album = (ImageView) view.findViewById(R.id.album);
		fragment_time_foreground_layout = (ScrollView) view.findViewById(R.id.fragment_time_foreground_layout);
		donothing = (RelativeLayout) view.findViewById(R.id.donothing);
		addbaby_layout = (LinearLayout) view.findViewById(R.id.addbaby_layout);
		addCode_layout = (LinearLayout) view.findViewById(R.id.addCode_layout);
		addbaby_tv = (TextView) view.findViewById(R.id.addbaby_tv);
		addCode_tv = (TextView) view.findViewById(R.id.addCode_tv);
		webView = (WebView) view.findViewById(R.id.webView);
		
		// Two-colour prompt texts rendered with Html.fromHtml; each font tag colours its own part
		// of the sentence.
		String tv1Str ="<font color='#C9C9C9'>点击这里</font><font color='#FF7C3C'>添加宝宝</font>";
		String tv2Str = "<font color='#C9C9C9'>输入</font><font color='#FF7C3C'>邀请码</font><font color='#C9C9C9'>关注宝宝</font>";
		addbaby_tv.setText(Html.fromHtml(tv1Str));
		addCode_tv.setText(Html.fromHtml(tv2Str));

		info_head_bg = (ImageView) headerView.findViewById(R.id.info_head_bg);
		babyHead_layout = (FrameLayout) headerView.findViewById(R.id.babyHead_layout);
		babyHead = (ImageView) headerView.findViewById(R.id.babyHead);
		cloudAlbum = (RelativeLayout) headerView.findViewById(R.id.cloudAlbum);
		qin = (RelativeLayout) headerView.findViewById(R.id.qin);
		partersNum = (TextView) headerView.findViewById(R.id.partersNum);

		babyinfo = (RelativeLayout) headerView.findViewById(R.id.babyinfo);
		invite_layout = (LinearLayout) headerView.findViewById(R.id.invite_layout);
		invite_layout_below_tv =(TextView) headerView.findViewById(R.id.invite_layout_below_tv);
		
		tv1 =(TextView) headerView.findViewById(R.id.tv1);
		tv2 =(TextView) headerView.findViewById(R.id.tv2);
		
		quick_upload = (LinearLayout) headerView.findViewById(R.id.quick_upload);
		quick_line = (TextView) headerView.findViewById(R.id.quick_line);
		num = (TextView) view.findViewById(R.id.num);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// The preview row for a pending upload; it is inflated here but attached to quick_upload
		// only in showPicAfterPiliang.
		quickView = (LinearLayout) layoutInflater.inflate(
				R.layout.fragment_time_quickview, null);
		initQuickView();

		// Sizes the header background to screen width at a 480:320 ratio and places the baby
		// avatar relative to that height, since the header layout itself is not sized by the
		// screen.
		layoutParams1 = getLayoutParams1();
		layoutParams2 = getLayoutParams2();
		info_head_bg.setLayoutParams(layoutParams1);
		babyHead_layout.setLayoutParams(layoutParams2);

		babyinfoXlistView = (XListView) view
				.findViewById(R.id.babyinfoXlistView);

		// With no saved value, the current time is shown as the last update so the pull header
		// never shows an empty time.
		lastUpdateTime = Utils.getSharedPreferencesDefault(activity, lastUpdateTimeKey, "");
		if ("".equals(lastUpdateTime)) {
		     lastUpdateTime = String.valueOf(System.currentTimeMillis());
		}
		babyinfoXlistView.setLastUpdateTime(lastUpdateTime);
		// The header is added as non-selectable, so tapping it does not reach onItemClick.
		babyinfoXlistView.addHeaderView(headerView, null, false);
		babyinfoXlistView.setPullLoadEnable(true);
		babyinfoXlistView.setDividerHeight(0);
		babyinfoXlistView.setHeadBackgroundColor("#FBF7EC");
		babyinfoXlistView.setFootBackgroundColor("#00000000");
		// The footer stays hidden until a refresh or load-more finishes and a handler case turns
		// it back on.
		babyinfoXlistView.setFooterDisplay(false);
		babyinfoXlistView.setXListViewListener(this);
		// Later changes go through jsonList followed by notifyDataSetChanged instead of a new
		// adapter.
		adapter = new FragmentTimeAdapter(activity, jsonList);

		babyinfoXlistView.setAdapter(adapter);

		// The back button and camera use touch handling to swap pressed-state drawables; the other
		// views use plain clicks.
		back_btn_layout.setOnTouchListener(this);
		album.setOnTouchListener(this);
		cloudAlbum.setOnClickListener(this);
		addbaby_layout.setOnClickListener(this);
		addCode_layout.setOnClickListener(this);
		// Swallows clicks so they do not reach the views behind the foreground layout
		donothing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		invite_layout.setOnClickListener(this);
		qin.setOnClickListener(this);
		babyHead_layout.setOnClickListener(this);
		babyinfo.setOnClickListener(this);
		babyinfoXlistView.setOnItemClickListener(this);

		// qq_uid is the user_id sent in every API call; saveUserInfo later rewrites the "qq_uid"
		// and "uid" preferences but not these fields.
		qq_uid = Utils.getSharedPreferences(activity, "qq_uid");
		yunqiid = Utils.getSharedPreferences(activity, "uid");
		webView.loadUrl("http://cookie.timeline.example/yunqi/android5/sub/setcookie.php?uid="+yunqiid);
		// Registers the push alias as the user id with an empty tag set.
		Set<String> tags = new HashSet<String>();
		JPushInterface.setAliasAndTags(activity, qq_uid, tags);
		getUserInfo(qq_uid);
		// "wx_code" holds a pending invite code, "0" meaning none; with a code the cached view is
		// loaded only after the check returns, through the WX_CODE_SUCCESS message.
		String wxCode = Utils.getSharedPreferencesDefault(activity, "wx_code", "0");
		if (wxCode.equals("0")) {
			updateBabyViewByCache(true);
		} else {
			checkWxCode(wxCode);
		}

		// Fetches the first-launch red-dot state for this user.
		GetRedDotUtils.getInstance().updateRedDotFirstIn(qq_uid, activity);
	}

	/**
	 * Verifies an invite code on a background thread while a progress dialog blocks the screen;
	 * the handler dismisses the dialog, stores the returned baby id on success and reloads the
	 * baby view either way.
	 */
	private void checkWxCode(String code) {
		progressDialog.setMessage("正在验证邀请码~");
		progressDialog.show();
		final String url = "http://api.timeline.example/ios/time/invite.php?user_id="
				+ qq_uid + "&invite_id=" + code;
		// The stored code is reset before the request, so it is checked on this launch only,
		// whatever the response.
		Utils.saveSharedPreferences(activity, "wx_code", "0");
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
				// obtainMessage binds the message to handler, so sendToTarget delivers the JSON,
				// or null on failure, to the UI thread.
				Message msg = handler.obtainMessage(WX_CODE_SUCCESS);
				msg.obj = jsonObject;
				msg.sendToTarget();
			}
		}).start();

	}

	/**
	 * Binds the preview row's children once, so showPicAfterPiliang can refill them for each
	 * upload.
	 */
	private void initQuickView() {
		quickview_uploading_icon = (ImageView) quickView.findViewById(R.id.quickview_uploading_icon);
		pic_layout = (LinearLayout) quickView.findViewById(R.id.pic_layout);
		title = (TextView) quickView.findViewById(R.id.title);
		relationshipIcon = (ImageView) quickView.findViewById(R.id.relationshipIcon);
		relationship = (TextView) quickView.findViewById(R.id.relationship);
		time = (TextView) quickView.findViewById(R.id.time);
		renum = (TextView) quickView.findViewById(R.id.replyNum);
		pic1 = (ImageView) quickView.findViewById(R.id.pic1);
		pic2 = (ImageView) quickView.findViewById(R.id.pic2);
	}

	/**
	 * Redraws the header and list from local data only: per-baby preferences and the cached JSON
	 * file. When flag is true it also schedules WHAT_DID_REFRESH_AFTER_CACHE after 600 ms; refresh
	 * results call it with false to skip that step. With no baby it only shows the foreground
	 * layout.
	 */
	@SuppressLint("DefaultLocale")
	private void updateBabyViewByCache(boolean flag) {
		// Both ids come from the same preference, which the invite check, the server's other-baby
		// reply and other screens write.
		localBabyId = Utils.getSharedPreferences(activity, "hasbaby");
		babyId = Utils.getSharedPreferences(activity, "hasbaby");
		if (!TextUtils.isEmpty(babyId) && !"0".equals(babyId)) {

			// Pull-to-refresh is turned on only once a baby exists.
			babyinfoXlistView.setPullRefreshEnable(true);
			jsonFileName = "fragmenttime_" + babyId + ".txt";
			// A missing type defaults to "1", the first built-in background; the parse throws if
			// the stored value is not a number.
			String baby_type = Utils.getBabySharedPreferencesDefault(activity,
					babyId, "baby_type", "1");

			int type = Integer.parseInt(baby_type);
			
			// Type 0 loads the custom background from its URL with info_bg_mr as placeholder; any
			// other type n reads bgImgs[n - 1], so type 5 gives info_bg5.
			if (type == 0) {
				String baby_avatar_bg = Utils.getBabySharedPreferencesDefault(
						activity, babyId, "baby_avatar_bg", "");
				imageLoaderTest.displayImage(baby_avatar_bg,info_head_bg,R.drawable.info_bg_mr,false,false,0);
			} else {
				info_head_bg.setImageBitmap(ImageUtils.readBitMap(activity,
						bgImgs[type - 1]));
			}

			nicknameStr = Utils.getBabySharedPreferencesDefault(activity,
					babyId, "baby_nickname", "");
			headUrl = Utils.getBabySharedPreferencesDefault(activity, babyId,
					"baby_avatar", "");
			nickname.setText(nicknameStr);
			imageLoaderTest.displayImage(headUrl,babyHead,R.drawable.addbaby_info_default_head,true,false,0);
			
			String baby_parters_num = Utils.getBabySharedPreferencesDefault(
					activity, babyId, "baby_parters_num", "0");
			partersNum.setText(baby_parters_num + "位亲友");
			String relate_id = Utils.getBabySharedPreferencesDefault(activity,
					babyId, "relate_id", "0");
			// relate_id "0" means no relation to this baby; the value decides canClick for every
			// tap handler.
			if ("0".equals(relate_id)) {
				canClick = false;
			} else {
				canClick = true;
			}

			// The listener is replaced on each call and reads babyId, canChangeBg, canClickPublish
			// and canClick when tapped, so it always sees the current state.
			info_head_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(babyId) && !"0".equals(babyId)) {
						// While an upload is in flight either flag is false and the tap only shows
						// a please-wait toast.
						if (canChangeBg && canClickPublish) {
							// 没有关系的circle就进入这个if
							if (!canClick) {
								MobclickAgent.onEvent(activity, "baby_control",
										"no_relation");
								ToastUtils.getInstance().showToast(activity,
										"您还未添加与宝宝的关系哦~", Toast.LENGTH_SHORT);
								Intent intent = new Intent(activity,
										RelationInfo.class);
								String reid = Utils
										.getBabySharedPreferencesDefault(
												activity, babyId, "relate_id",
												"0");
								Bundle bundle = new Bundle();
								bundle.putString("get_name", "");
								bundle.putString("get_nick", "");
								bundle.putString("get_uid", qq_uid);
								bundle.putString("get_reid", reid);
								intent.putExtras(bundle);
								startActivityForResult(intent, HAS_NO_RELATION);
								activity.overridePendingTransition(
										R.anim.push_left_in, R.anim.push_left_out);
							} else {
								// Only permission value "3" may change the background; other
								// values, including the default "1", make the tap do nothing.
								String baby_permissions = Utils
										.getBabySharedPreferencesDefault(
												activity, babyId,
												"baby_permissions", "1");
								if ("3".equals(baby_permissions)) {
									Intent intent = new Intent(activity,
											InfoBgChange.class);
									startActivityForResult(intent,
											BG_CHANGE_REQUEST_CODE);
									activity.overridePendingTransition(
											R.anim.alpha_in, R.anim.alpha_null);
								}
							}
						} else {
							ToastUtils.getInstance().showToast(activity,
									"数据正在处理中，请稍后", Toast.LENGTH_SHORT);
						}
					}

				}
			});

			// caninvite "0", also the default, hides the invite row and the text below it.
			String caninvite = Utils.getBabySharedPreferencesDefault(activity,
					babyId, "baby_caninvite", "0");
			if ("0".equals(caninvite)) {
				invite_layout.setVisibility(View.GONE);
				invite_layout_below_tv.setVisibility(View.GONE);
			} else {
				invite_layout.setVisibility(View.VISIBLE);
				invite_layout_below_tv.setVisibility(View.VISIBLE);
				String baby_caninvite_who_name = Utils
						.getBabySharedPreferencesDefault(activity, babyId,
								"baby_caninvite_who_name", "");
				// For either of the two names tested here both text views become visible and carry
				// the name; for any other name tv1 is hidden and tv2 shows a generic invite text.
				if ("妈妈".equals(baby_caninvite_who_name) || "爸爸".equals(baby_caninvite_who_name)) {
					tv1.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
					tv1.setText(baby_caninvite_who_name + "还没加入");
					tv2.setText("邀请" + baby_caninvite_who_name);
				} else {
					tv1.setVisibility(View.GONE);
					tv2.setText("邀请其他人");
				}
			}
			// Returns null when no cache file exists yet, in which case the list keeps its current
			// rows until a refresh arrives.
			jsonCacheObject = HttpUtils.readJsonData(activity, jsonFileName);
			if (jsonCacheObject != null) {
				updateViewAfterGetJson(jsonCacheObject);
			}
			// The delayed message resets the footer and header height once the cached rows have
			// been laid out.
			if (flag) {
				handler.sendEmptyMessageDelayed(WHAT_DID_REFRESH_AFTER_CACHE,
						600);
			}
		} else {
			handler.sendEmptyMessage(FOREGROUND_LAYOUT_VISIBLE);
		}
	}

	/**
	 * Applies a baby-info response, cached or fresh. With ret "1" and other "0", a non-zero
	 * data.id fills jsonList from data.comment; with other set, the server points at a different
	 * baby, whose id becomes current before a refresh. A zero or empty id shows the foreground
	 * layout, and any other ret only stops the loading indicators.
	 */
	private void updateViewAfterGetJson(JSONObject jsonObject) {
		try {
			if ("1".equals(jsonObject.getString("ret"))) {
				JSONObject data = jsonObject.getJSONObject("data");
				if ("0".equals(jsonObject.getString("other"))) {
					String id = data.getString("id");
					if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
						handler.sendEmptyMessage(FOREGROUND_LAYOUT_GONE);
						JSONArray commentArr = data
								.getJSONArray("comment");
						int length = commentArr.length();
						// The cached or refreshed page replaces the list instead of appending, so
						// repeated calls never duplicate rows.
						jsonList.clear();
						for (int i = 0; i < length; i++) {
							jsonList.add(commentArr.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
						// A first page of fewer than 20 rows is treated as complete: with 7 rows
						// the footer is removed, with 20 load-more stays enabled.
						if (jsonList.size() < 20) {
							handler.sendEmptyMessage(WHAT_DID_REMOVE_FOOTER);
						} else {
							babyinfoXlistView.setPullLoadEnable(true);
						}
						// Stops the refresh indicators after 10 seconds in case no network result
						// arrives to stop them.
						handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD,
								10000);
					} else {
						handler.sendEmptyMessage(FOREGROUND_LAYOUT_VISIBLE);
					}
				} else {
					String id = data.getString("id");
					if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
						handler.sendEmptyMessage(FOREGROUND_LAYOUT_GONE);
						// Adopting the server's id also updates localBabyId and "hasbaby", so
						// onResume sees no switch; onRefresh then fetches that baby under the new
						// cache file name.
						babyId = id;
						localBabyId = babyId;
						jsonFileName = "fragmenttime_" + babyId + ".txt";
						Utils.saveSharedPreferences(activity, "hasbaby", babyId);
						onRefresh();
					} else {
						handler.sendEmptyMessage(FOREGROUND_LAYOUT_VISIBLE);
					}
				}

			} else {
				handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the fields of data into the per-baby preferences keyed by data.id, which
	 * updateBabyViewByCache reads back. getString throws on the first missing key, so later keys
	 * keep their old values; for example, a missing caninvite_who object leaves its name,
	 * invite_id, relate_id, host, type and back_pic unchanged.
	 */
	private void saveBabyInfoAfterGetJson(JSONObject jsonCacheObject) {
		try {
			JSONObject jsonObject = jsonCacheObject.getJSONObject("data");
			// This local babyId shadows the field, so the response's own id chooses where the data
			// is stored.
			String babyId = jsonObject.getString("id");
			Utils.saveBabySharedPreferences(activity, babyId, "baby_nickname",
					jsonObject.getString("name"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_birthday",
					jsonObject.getString("birthday"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_avatar",
					jsonObject.getString("avatar"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_agestr",
					jsonObject.getString("view_date"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_sex",
					jsonObject.getString("sex"));
			Utils.saveBabySharedPreferences(activity, babyId,
					"baby_parters_num", jsonObject.getString("parters_num"));
			Utils.saveBabySharedPreferences(activity, babyId,
					"baby_permissions", jsonObject.getString("permissions"));
			Utils.saveBabySharedPreferences(activity, babyId,
					"baby_caninvite", jsonObject.getString("caninvite"));
			Utils.saveBabySharedPreferences(
					activity,
					babyId,
					"baby_caninvite_who_name",
					jsonObject.getJSONObject("caninvite_who").getString("name"));
			Utils.saveBabySharedPreferences(activity, babyId,
					"baby_invite_id", jsonObject.getString("invite_id"));
			Utils.saveBabySharedPreferences(activity, babyId, "relate_id",
					jsonObject.getString("relate_id"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_host",
					jsonObject.getString("host_user_id"));
			Utils.saveBabySharedPreferences(activity, babyId, "baby_type",
					jsonObject.getString("type"));
			Utils.saveBabySharedPreferences(activity, babyId,
					"baby_avatar_bg", jsonObject.getString("back_pic"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the account info on a background thread and posts it to handler, which stores it
	 * through saveUserInfo.
	 */
	private void getUserInfo(final String qq_uid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://api.timeline.example/ios/time/get_user_info.php?user_id="
						+ qq_uid;
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
				Message msg = Message.obtain();
				msg.obj = jsonObject;
				// A null response means the request failed and becomes the failure message that
				// shows a network toast.
				msg.what = jsonObject == null ? GET_USER_INFO_FAILED : GET_USER_INFO_SUCCESS;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.back_hover));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				MobclickAgent.onEvent(activity, "baby_control", "babylist");
				back_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.back));
				Intent intent = new Intent(activity, BabyList.class);
				startActivityForResult(intent,GET_BABY_INFO_REQUEST_CODE);
				activity.overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
			}
			break;
		case R.id.album:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				album.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.fragment_time_camera_hover));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				album.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.fragment_time_camera));
				// While an upload is running, the camera only shows a please-wait toast; otherwise
				// it opens the relation screen or the publish screen, depending on canClick.
				if (canClickPublish) {
					if (!canClick) {
						MobclickAgent.onEvent(activity, "baby_control",
								"no_relation");
						ToastUtils.getInstance().showToast(activity,
								"您还未添加与宝宝的关系哦~", Toast.LENGTH_SHORT);
						Intent intent = new Intent(activity, RelationInfo.class);
						Bundle bundle = new Bundle();
						String reid = Utils.getBabySharedPreferencesDefault(
								activity, babyId, "relate_id", "0");
						bundle.putString("get_name", "");
						bundle.putString("get_nick", "");
						bundle.putString("get_uid", qq_uid);
						bundle.putString("get_reid", reid);
						intent.putExtras(bundle);
						startActivityForResult(intent, HAS_NO_RELATION);
						activity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
					} else {
						MobclickAgent.onEvent(activity, "baby_control",
								"publish_state");
						Intent intent = new Intent(activity,
								PublishState.class);
						 startActivityForResult(intent,
						 PUBLISH_STATE_REQUEST_CODE);
						activity.overridePendingTransition(R.anim.push_left_in,
                                R.anim.push_left_out);
					}
					
				}else {
					ToastUtils.getInstance().showToast(activity, "数据正在处理中，请稍后", Toast.LENGTH_SHORT);
				}
			}
			break;

		default:
			break;
		}
		return true;
	}

	

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int requestCode = 0;
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		// Without a relation every guarded target opens the relation screen with this user's id
		// and stored relate_id and uses HAS_NO_RELATION, so a saved relation triggers a reload on
		// return.
		case R.id.babyHead_layout:
			if (!canClick) {
				MobclickAgent.onEvent(activity, "baby_control", "no_relation");
				ToastUtils.getInstance().showToast(activity, "您还未添加与宝宝的关系哦~",
						Toast.LENGTH_SHORT);
				intent = new Intent(activity, RelationInfo.class);
				String reid = Utils.getBabySharedPreferencesDefault(activity,
						babyId, "relate_id", "0");
				bundle.putString("get_name", "");
				bundle.putString("get_nick", "");
				bundle.putString("get_uid", qq_uid);
				bundle.putString("get_reid", reid);
				requestCode = HAS_NO_RELATION;

			} else {
				MobclickAgent.onEvent(activity, "baby_control", "babyinfo");
				requestCode = BABYINFO_REQUEST_CODE;
				intent = new Intent(activity, BabyInfo.class);
			}
			break;
		case R.id.addbaby_layout:
			MobclickAgent.onEvent(activity, "no_baby",
					"home_create_new_baby");
			intent = new Intent(activity, AddBaby.class);
			// Baby id "0" asks the add-baby screen to create a new baby, not edit one.
			bundle.putString("baby_id", "0");
			requestCode = ADD_BABY_REQUEST_CODE;
			break;
		case R.id.addCode_layout:
			MobclickAgent.onEvent(activity, "no_baby",
					"home_input_invite_code");
			intent = new Intent(activity, InputInvitationCode.class);
			requestCode = INPUT_CODE_REQUEST_CODE;
			break;
		case R.id.cloudAlbum:
			if (canClickPublish) {
				
				if (!canClick) {
					MobclickAgent.onEvent(activity, "baby_control",
							"no_relation");
					ToastUtils.getInstance().showToast(activity,
							"您还未添加与宝宝的关系哦~", Toast.LENGTH_SHORT);
					intent = new Intent(activity, RelationInfo.class);
					String reid = Utils.getBabySharedPreferencesDefault(
							activity, babyId, "relate_id", "0");
					bundle.putString("get_name", "");
					bundle.putString("get_nick", "");
					bundle.putString("get_uid", qq_uid);
					bundle.putString("get_reid", reid);
					requestCode = HAS_NO_RELATION;
				} else {
					MobclickAgent
							.onEvent(activity, "baby_control", "time_album");
					intent = new Intent(activity, TimeAlbum.class);
					requestCode = YUN_ALBUM_REQUEST_CODE;
				}
			}else {
				ToastUtils.getInstance().showToast(activity, "数据正在处理中，请稍后", Toast.LENGTH_SHORT);
				return;
			}

			break;
		case R.id.qin:
			if (!canClick) {
				MobclickAgent.onEvent(activity, "baby_control", "no_relation");
				ToastUtils.getInstance().showToast(activity, "您还未添加与宝宝的关系哦~",
						Toast.LENGTH_SHORT);
				intent = new Intent(activity, RelationInfo.class);
				String reid = Utils.getBabySharedPreferencesDefault(activity,
						babyId, "relate_id", "0");
				bundle.putString("get_name", "");
				bundle.putString("get_nick", "");
				bundle.putString("get_uid", qq_uid);
				bundle.putString("get_reid", reid);
				requestCode = HAS_NO_RELATION;

			} else {
				MobclickAgent.onEvent(activity, "baby_control", "qin");
				intent = new Intent(activity, FamilyParters.class);
				requestCode = QIN_REQUEST_CODE;
			}
			break;
		case R.id.babyinfo:
			if (!canClick) {
				MobclickAgent.onEvent(activity, "baby_control", "no_relation");
				ToastUtils.getInstance().showToast(activity, "您还未添加与宝宝的关系哦~",
						Toast.LENGTH_SHORT);
				intent = new Intent(activity, RelationInfo.class);
				String reid = Utils.getBabySharedPreferencesDefault(activity,
						babyId, "relate_id", "0");
				bundle.putString("get_name", "");
				bundle.putString("get_nick", "");
				bundle.putString("get_uid", qq_uid);
				bundle.putString("get_reid", reid);
				requestCode = HAS_NO_RELATION;
			} else {
				MobclickAgent.onEvent(activity, "baby_control", "babyinfo");
				requestCode = BABYINFO_REQUEST_CODE;
				intent = new Intent(activity, BabyInfo.class);
			}
			break;
		case R.id.invite_layout:
			if (!canClick) {
				MobclickAgent.onEvent(activity, "baby_control", "no_relation");
				ToastUtils.getInstance().showToast(activity, "您还未添加与宝宝的关系哦~",
						Toast.LENGTH_SHORT);
				intent = new Intent(activity, RelationInfo.class);
				String reid = Utils.getBabySharedPreferencesDefault(activity,
						babyId, "relate_id", "0");
				bundle.putString("get_name", "");
				bundle.putString("get_nick", "");
				bundle.putString("get_uid", qq_uid);
				bundle.putString("get_reid", reid);
				requestCode = HAS_NO_RELATION;

			} else {
				MobclickAgent.onEvent(activity, "baby_control", "invite");
				intent = new Intent(activity, InviteFriends.class);
				String baby_caninvite_who_name = Utils
						.getBabySharedPreferencesDefault(activity, babyId,
								"baby_caninvite_who_name", "");

				// The invite screen gets 1 for the first name tested, 2 for the second and 100 for
				// anyone else.
				if ("爸爸".equals(baby_caninvite_who_name)) {
					bundle.putInt("invit_id", 1);
				} else if ("妈妈".equals(baby_caninvite_who_name)) {
					bundle.putInt("invit_id", 2);
				}  else {
					bundle.putInt("invit_id", 100);
				}
				requestCode = INVITE_PARENT_CODE;
			}
			break;

		default:
			break;

		}
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (!canClick) {
			MobclickAgent.onEvent(activity, "baby_control", "no_relation");
			ToastUtils.getInstance().showToast(activity, "您还未添加与宝宝的关系哦~",
					Toast.LENGTH_SHORT);
			Intent intent = new Intent(activity, RelationInfo.class);
			Bundle bundle = new Bundle();
			String reid = Utils.getBabySharedPreferencesDefault(activity,
					babyId, "relate_id", "0");
			bundle.putString("get_name", "");
			bundle.putString("get_nick", "");
			bundle.putString("get_uid", qq_uid);
			bundle.putString("get_reid", reid);
			intent.putExtras(bundle);
			startActivityForResult(intent, HAS_NO_RELATION);
			activity.overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
		} else {
			TextView idTextView = (TextView) view
					.findViewById(R.id.id);
			TextView auto_postView = (TextView) view
					.findViewById(R.id.auto_post);
			String auto_post = auto_postView.getText().toString();
			if ("1".equals(auto_post)) {
				MobclickAgent.onEvent(activity, "baby_control",
						"time_axis_default_item");
				Intent intent = new Intent(activity, PublishState.class);
				 startActivityForResult(intent,
				 PUBLISH_STATE_REQUEST_CODE);
				activity.overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
			} else {
				MobclickAgent.onEvent(activity, "baby_control",
						"time_axis_item");
				String idString = idTextView.getText().toString();
				String post_index = String.valueOf(id);
				// time_position comes back in the TIME_COMMENT result and is used as an index into
				// jsonList to remove that row.
				int time_position = Integer.parseInt(post_index);
				Intent intent = new Intent(activity, TimeComment.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", qq_uid);
				bundle.putString("baby_id", babyId);
				bundle.putString("baby_name", nicknameStr);
				bundle.putString("time_id", idString);
				bundle.putInt("time_position", time_position);
				intent.putExtras(bundle);
				startActivityForResult(intent, TIME_COMMENT);
				activity.overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Photos chosen in the cloud album are previewed and uploaded to the album endpoint with
		// no text.
		if (requestCode == YUN_ALBUM_REQUEST_CODE && resultCode == 10) {
			showPicAfterPiliang(true,false);
		}
		if (requestCode == BG_CHANGE_REQUEST_CODE && resultCode == 10) {
			// A built-in choice returns res 1 to 5: it is saved as baby_type, drawn from
			// bgImgs[res - 1] and uploaded with no file, so res 2 draws info_bg2 and sends type
			// "2".
			int res = data.getExtras().getInt("res");
			if (res > 0) {
				Utils.saveBabySharedPreferences(activity, babyId, "baby_type",
						String.valueOf(res));
				info_head_bg.setImageBitmap(ImageUtils.readBitMap(activity,
						bgImgs[res - 1]));
				uploadBg("", String.valueOf(res));
			}
		}

		// A custom picture is decoded from its file for immediate display and then uploaded as
		// type "0".
		if (requestCode == BG_CHANGE_REQUEST_CODE && resultCode == 11) {
			String bg_path = data.getStringExtra("bg_path");
			if (!TextUtils.isEmpty(bg_path)) {
				Bitmap bitmap = BitmapFactory.decodeFile(bg_path);
				info_head_bg.setImageBitmap(bitmap);
				uploadBg(bg_path, "0");
			}
		}

		// The baby screen returns data only after a result; edit_success 1 redraws from the
		// updated preferences and schedules the header reset.
		if (requestCode == BABYINFO_REQUEST_CODE && data != null) {
			int edit_success = data.getIntExtra("edit_success", 0);
			if (edit_success == 1) {
				updateBabyViewByCache(true);
			}

		}
		// Returning from the guided album flow shows the second guide unless "needsHelp_2" is
		// already "1", then uploads any chosen photos.
		if (requestCode == YUN_ALBUM_REQUEST_CODE2) {
			String needsHelp2 = Utils.getSharedPreferencesDefault(activity, "needsHelp_2", "0");
			if (!"1".equals(needsHelp2)) {
				timeFragmentListener.showHelp2();
			}
			if (resultCode == 10) {
				showPicAfterPiliang(true, false);
			}
		}
		// Returning from the guided publish flow marks the second guide as seen and hides it,
		// whatever the result code.
		if (requestCode == PUBLISH_STATE_REQUEST_CODE2) { 
			Utils.saveSharedPreferences(activity, "needsHelp_2", "1");
			timeFragmentListener.dismissHelp2();
			if (resultCode == 10) {
				
				showPicAfterPiliang(false, true);
			}
		}
		if (requestCode == PUBLISH_STATE_REQUEST_CODE) {
			if (resultCode == 10) {
				showPicAfterPiliang(false, true);
			}
					
		}

		if (requestCode == HAS_NO_RELATION && data != null) {
			int edit_success = data.getIntExtra("edit_success", 0);
			if (edit_success == 1) {
				updateBabyViewByCache(true);
			}
		}
		
		// Result 10 from the comment screen removes the post at the index handed over by
		// onItemClick.
		if (requestCode == TIME_COMMENT && resultCode == 10) {
			int time_position = data.getExtras().getInt("time_position");
			jsonList.remove(time_position);
			adapter.notifyDataSetChanged();
			
		}

	}

	/**
	 * Uploads a new header background for the current baby and locks background changes until
	 * progressHandler reports the end. Type "0" sends the picture file at path; any other type
	 * sends only the built-in index with an empty file list.
	 */
	private void uploadBg(String path, String type) {

		canChangeBg = false;
		String url = "http://api.timeline.example/ios/time/back_change.php";
		Map<String, String> map = new HashMap<String, String>();
		map.put("baby_id", babyId);
		List<String> pathList = new ArrayList<String>();
		// type "0" means a custom picture that has to be uploaded; otherwise a built-in background index
		if ("0".equals(type)) {
			map.put("type", "0");
			pathList.add(path);
		}else {
			map.put("type", type);
		}
		// progressHandler treats arg1 1 as a background change and shows background toasts; this
		// call passes 1, while showPicAfterPiliang passes 0.
		uploadPhotoTask = new UploadPhotoTask(activity, url, map, pathList,
				progressHandler,1);
		TaskUtil.execute(uploadPhotoTask);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WX_CODE_SUCCESS:
				progressDialog.dismiss();
				JSONObject checkJson = (JSONObject) msg.obj;
				// A failed request leaves the stored baby unchanged and just draws it.
				if (checkJson == null) {
					updateBabyViewByCache(true);
					break;
				}
				try {
					// A JSONException from a missing key skips the reload, leaving the screen as
					// it was before the check.
					String ret = checkJson.getString("ret");
					String babyId = checkJson.getString("data");
					String errorsString = checkJson.getString("error");
					if (ret.equals("1")) {
						// On success the returned data value becomes the selected baby before the
						// view is redrawn from it.
						Utils.saveSharedPreferences(activity, "hasbaby", babyId);
						Toast.makeText(activity, "验证成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, errorsString, Toast.LENGTH_SHORT).show();
					}
					updateBabyViewByCache(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case WHAT_REMOVE_QUICK_LAYOUT:
				// Clears the preview of a finished upload now that a refresh has brought in the
				// server's version of the post.
				hasQuick = false;
				quick_upload.removeAllViews();
				quick_upload.setVisibility(View.GONE);
				quick_line.setVisibility(View.GONE);
				break;
			case GET_USER_INFO_FAILED:
				Toast.makeText(activity, "网络不给力，请检查网络~", Toast.LENGTH_LONG)
						.show();
				break;
			case GET_USER_INFO_SUCCESS:
				JSONObject jsonObject = (JSONObject) msg.obj;
				saveUserInfo(jsonObject);
				break;
			case FOREGROUND_LAYOUT_VISIBLE:
				fragment_time_foreground_layout.setVisibility(View.VISIBLE);
				break;
			case FOREGROUND_LAYOUT_GONE:
				fragment_time_foreground_layout.setVisibility(View.GONE);
				break;

			// A fresh response is stored as the cache object, copied into per-baby preferences and
			// redrawn with flag false, since the refresh itself already brought current data.
			case WHAT_DID_REFRESH:
				JSONObject babyInfoJson = (JSONObject) msg.obj;
				jsonCacheObject = babyInfoJson;
				saveBabyInfoAfterGetJson(babyInfoJson);
				updateBabyViewByCache(false);
				babyinfoXlistView.setFooterDisplay(true);
				stopLoad();
				break;
			case WHAT_DID_REMOVE_FOOTER:
				babyinfoXlistView.setPullLoadEnableInVisiable(false);
				break;
			case WHAT_DID_REFRESH_AFTER_CACHE:
				babyinfoXlistView.setFooterDisplay(false);
				babyinfoXlistView.setHeaderHeight();
				break;
			// Appends the next page instead of replacing, keeping the rows already loaded.
			case WHAT_DID_LOAD_MORE:
				@SuppressWarnings("unchecked")
				List<JSONObject> moreList = (List<JSONObject>) msg.obj;
				for (JSONObject item : moreList) {
					jsonList.add(item);
				}
				adapter.notifyDataSetChanged();
				babyinfoXlistView.setFooterDisplay(true);
				stopLoad();
				break;
			// No further page: the footer's load-more is turned off and the indicators stop.
			case WHAT_DID_LOAD_NO_MORE:
				babyinfoXlistView.setPullLoadEnableInVisiable(false);
				adapter.notifyDataSetChanged();
				stopLoad();
				break;
			case WHAT_DID_STOP_LOAD:
				stopLoad();
				break;
			case WHAT_DID_LOAD_NO_DATA:
				babyinfoXlistView.setFooterDisplay(true);
				stopLoad();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://api.timeline.example/ios/time/get_baby_info.php?user_id="
						+ qq_uid + "&baby_id=" + babyId;

				if (isNew) {
					url += "&is_new=1";
				} else {
					url += "&is_new=0";
				}
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
	
				if (jsonObject != null) {
					try {
						String ret = jsonObject.getString("ret");
						if ("1".equals(ret)) {
							// After one successful load for this baby, later refreshes send
							// is_new=0.
							isNew = false;
							HttpUtils.saveJsonData(activity, jsonFileName,
									jsonObject);
							Message msg = Message.obtain();
							msg.what = WHAT_DID_REFRESH;
							msg.obj = jsonObject;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(WHAT_DID_LOAD_NO_DATA);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(WHAT_DID_LOAD_NO_DATA);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(WHAT_DID_LOAD_NO_DATA);
				}
				// Runs after every outcome, so a pending preview row is removed even when the
				// refresh fails.
				if (hasQuick) {
					handler.sendEmptyMessage(WHAT_REMOVE_QUICK_LAYOUT);
				}
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		// read on the UI thread, which clears and fills the list
		final JSONObject object = jsonList.size() == 0 ? null : jsonList.get(jsonList.size() - 1);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (object == null) {
					handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
				} else {
					try {
						// The last row's showtime is the paging key; for example, if the last
						// shown row has a showtime of 1500, the next request asks for rows after
						// last_id=1500.
						String last_id = object.getString("showtime");
						String url = "http://api.timeline.example/ios/time/more_baby_info.php?user_id="
								+ qq_uid + "&baby_id=" + babyId + "&last_id="+last_id;
						JSONObject moreJsonObject = HttpUtils.getHttpJsonObject(url);
						
						if (moreJsonObject != null) {
							String ret = moreJsonObject.getString("ret");
							if ("1".equals(ret)) {
								JSONArray jsonArray = moreJsonObject.getJSONObject("data")
										.getJSONArray("comment");
								// An empty page means the timeline is exhausted, and load-more is
								// switched off.
								if (jsonArray.length() == 0 || jsonArray == null) {
									handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
								} else {
									List<JSONObject> jsonObjects = getJsonObjectToList(jsonArray);
									Message msg = Message.obtain();
									msg.what = WHAT_DID_LOAD_MORE;
									msg.obj = jsonObjects;
									handler.sendMessage(msg);
								}
							} else {
								handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
							}
						}else {
							handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
						}
					} catch (JSONException e) {
						// A malformed response only stops the indicators, leaving load-more
						// enabled for another try.
						handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
						e.printStackTrace();
					}

				}
			}
		}).start();
	}

	/**
	 * Converts a JSON array to a list for the handler; optJSONObject yields null for entries that
	 * are not objects, so such entries become null elements.
	 */
	private List<JSONObject> getJsonObjectToList(JSONArray jsonArray) {
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			jsonList.add(jsonArray.optJSONObject(i));
		}
		return jsonList;
	}

	/**
	 * With ret "1", stores the account fields in default preferences and reloads the web view page
	 * for the returned uid. A missing key makes getString throw and skips that key, the keys after
	 * it and the page reload, so keys stored before it stay updated.
	 */
	private void saveUserInfo(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				String ret = jsonObject.getString("ret");
				if ("1".equals(ret)) {
					Utils.saveSharedPreferences(activity, "qq_uid",
							jsonObject.getString("mama_id"));
					Utils.saveSharedPreferences(activity, "login",
							jsonObject.getString("login"));
					String uid = jsonObject.getString("uid");
					Utils.saveSharedPreferences(activity, "uid", uid);
					Utils.saveSharedPreferences(activity, "qq_bind",
							jsonObject.getString("bind"));
					Utils.saveSharedPreferences(activity, "my_birthday",
							jsonObject.getString("birthday"));
					Utils.saveSharedPreferences(activity, "my_nickname",
							jsonObject.getString("nickname"));
					Utils.saveSharedPreferences(activity, "my_avatar",
							jsonObject.getString("avatar"));
					Utils.saveSharedPreferences(activity, "province",
							jsonObject.getString("province"));
					Utils.saveSharedPreferences(activity, "city",
							jsonObject.getString("city"));
					Utils.saveSharedPreferences(activity, "post_num",
							jsonObject.getString("post_num"));
					Utils.saveSharedPreferences(activity, "reply_num",
							jsonObject.getString("reply_num"));
					Utils.saveSharedPreferences(activity, "collect_num",
							jsonObject.getString("collect_num"));
					Utils.saveSharedPreferences(activity, "latest_version",
							jsonObject.getString("latest_version"));
					Utils.saveSharedPreferences(activity, "down_url",
							jsonObject.getString("down_url"));
					Utils.saveSharedPreferences(activity, "my_sex",
							jsonObject.getString("sex"));
					Utils.saveSharedPreferences(activity, "view_date",
							jsonObject.getString("view_date"));
					Utils.saveSharedPreferences(activity, "age_type",
							jsonObject.getString("age_type"));
					Utils.saveSharedPreferences(activity, "num", jsonObject.getString("num"));
					webView.loadUrl("http://cookie.timeline.example/yunqi/android5/sub/setcookie.php?uid="+uid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}


	@SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				progressBar.setVisibility(View.VISIBLE);
				Bundle bundle1 = msg.getData();
				num.setVisibility(View.VISIBLE);
				int size1 = bundle1.getInt("size");
				update(1, size1);
				// Integer division, so with 3 files the bar starts at 33.
				int progress1 = 100 / size1;
				progressBar.setProgress(progress1);
				break;
			case 101:
				Bundle bundle2 = msg.getData();
				int size2 = bundle2.getInt("size");
				int indx2 = bundle2.getInt("index");
				update(indx2, size2);
				int progress2 = (100 * indx2) / size2;
				progressBar.setProgress(progress2);
				break;
			case 102:
				num.setVisibility(View.GONE);
				progressBar.setProgress(100);
				progressBar.setVisibility(View.GONE);
				JSONObject jsonObject = (JSONObject) msg.obj;
				// arg1 1 marks a background change and any other value a post or photo upload,
				// which decides the toast and whether to refresh.
				int type = msg.arg1;
				babyinfoXlistView.setPullRefreshEnable(true);
				canClickPublish = true;
				canChangeBg = true;
				quickview_uploading_icon.setVisibility(View.GONE);
				try {
					if (type == 1) {
						if (jsonObject != null
								&& "1".equals(jsonObject.getString("ret"))) {
							ToastUtils.getInstance().showToast(activity,
									"更改背景成功", Toast.LENGTH_SHORT);
						} else {
							ToastUtils.getInstance().showToast(activity,
									"更改背景失败，请检查网络~", Toast.LENGTH_SHORT);
						}
					}else {
					
						if (jsonObject != null
								&& "1".equals(jsonObject.getString("ret"))) {
							 // A successful post refreshes the timeline; that refresh also removes
							 // the preview row because hasQuick is still true.
							 onRefresh();
							ToastUtils.getInstance().showToast(activity,
									"上传成功", Toast.LENGTH_SHORT);
						} else {
							ToastUtils.getInstance().showToast(activity,
									"上传失败", Toast.LENGTH_SHORT);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Static, so the uploading icon is the one from the most recently inflated preview row.
	 */
	private static ImageView quickview_uploading_icon;
	/**
	 * Shows "index/size" until the last file, then a fixed message while the final request
	 * finishes.
	 */
	private void update(int index, int size) {
		if (index == size) {
			num.setText("数据上传中");
		} else {
			num.setText("当前上传:" + index + "/" + size);
		}
	}

	/**
	 * Ends both list indicators and records now as the last update time, both in the list and in
	 * preferences for the next launch.
	 */
	private void stopLoad() {
		babyinfoXlistView.stopRefresh();
		babyinfoXlistView.stopLoadMore();
		lastUpdateTime = String.valueOf(System.currentTimeMillis());
		Utils.saveSharedPreferences(activity, lastUpdateTimeKey,
				lastUpdateTime);
		babyinfoXlistView.setLastUpdateTime(lastUpdateTime);
	}

	@Override
	public void onDestroy() {
		// canClickPublish is static, so it is reset here; otherwise an upload cut short by
		// destruction would leave publishing locked for the next instance.
		babyinfoXlistView.setAdapter(null);
		canClickPublish = true;
		super.onDestroy();
	}
	
	
	
	/**
	 * Full screen width at a 480:320 ratio; a 1080 px wide screen gives a 1080 by 720 header.
	 */
	public FrameLayout.LayoutParams getLayoutParams1() {
		int screenW = Utils.getDeviceSize(activity).x;
		int imgW = screenW;
		int imgH = imgW * 320 / 480;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgW, imgH);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		return layoutParams;
	}
	
	public FrameLayout.LayoutParams getLayoutParams2() {
		int screenW = Utils.getDeviceSize(activity).x;
		int imgW = screenW;
		int imgH = imgW * 320 / 480;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Places the avatar at the same share of the header height as 125 dp is of 175 dp; at
		// density 3 with a 720 px header the top margin is 375 * 720 / 525 = 514 px.
		int marginTop = Utils.dip2px(activity, 125) * imgH / Utils.dip2px(activity, 175);
		int marginLeft= Utils.dip2px(activity, 6);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.setMargins(marginLeft, marginTop, 0, 0);
		return layoutParams;
	}
	
	/**
	 * A square side of screen width minus 36 dp and 5 dp; at 1080 px and density 3 that is 1080 -
	 * 108 - 15 = 957 px, with 5 dp right margin.
	 */
	public LinearLayout.LayoutParams getLayoutParams3() {
		int screenW = Utils.getDeviceSize(activity).x;
		int w1 = Utils.dip2px(activity, 36);
		int w2 = Utils.dip2px(activity, 5);
		int iconW = screenW - w1 - w2;
		int iconH = iconW;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconW, iconH);
		layoutParams.setMargins(0, 0, w2, 0);
		return layoutParams;
	}
	
	public LinearLayout.LayoutParams getLayoutParams4(int width,int height) {
		int marginLeft = Utils.dip2px(activity, 14);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		// The top margin of 10 is in pixels, unlike the dp-based left margin.
		layoutParams.setMargins(marginLeft , 10, 0, 0);
		return layoutParams;
	}
	
	/**
	 * Two square thumbnails sharing a row: side (screen - 2 * 24 dp - 11 dp) / 2, so 1080 px at
	 * density 3 gives (1080 - 144 - 33) / 2 = 451 px. Type 1, the left image, gets a 14 dp left
	 * margin; any other type gets 11 dp as the gap.
	 */
	public LinearLayout.LayoutParams getLayoutParams5(int type) {
		int screenW = Utils.getDeviceSize(activity).x;
		int w1 = Utils.dip2px(activity, 24);
		int w2 = Utils.dip2px(activity, 14);
		int w3 = Utils.dip2px(activity, 11);
		int iconW = (screenW - w1*2 - w3) /2;
		int iconH = iconW;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconW, iconH);
		if (type == 1) {
			layoutParams.setMargins(w2,  10, 0, 0);
		}else {
			layoutParams.setMargins(w3,  10, 0, 0);
		}
		return layoutParams;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void showPicAfterPiliang(Boolean isCloudAlbum,boolean hasContent) {
		canClickPublish = false;
		canChangeBg = false;
		babyinfoXlistView.setPullRefreshEnable(false);
		List<String> pathList = Utils.getSeletedImages(activity);
		quick_upload.removeAllViews();
		String saveContent = Utils.getSharedPreferencesDefault(activity, "saveContent", "");
		if (hasContent) {
			if (TextUtils.isEmpty(saveContent)) {
				title.setVisibility(View.GONE);
			}else {
				title.setText(saveContent);
				title.setVisibility(View.VISIBLE);
			}
		}else {
			title.setVisibility(View.GONE);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");//设置时间格式
		Date date = new Date();
		time.setText(sdf.format(date));
		String my_sex = Utils.getSharedPreferencesDefault(activity, "my_sex", "1");
		if ("1".equals(my_sex)) {
			relationshipIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.fragment_time__item_man_icon));
		}else {
			relationshipIcon.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.fragment_time__item_women_icon));
		}
		relationship.setText("我");
		renum.setText("0");
		quickview_uploading_icon.setVisibility(View.VISIBLE);
		// No images hides the picture area; one image fills the width; two or more show only the
		// first two side by side.
		if (pathList == null || pathList.size() < 1) {
			pic_layout.setVisibility(View.GONE);
			pic1.setVisibility(View.GONE);
			pic2.setVisibility(View.GONE);
		} else if (pathList.size() == 1) {
			pic_layout.setVisibility(View.VISIBLE);
			pic1.setVisibility(View.VISIBLE);
			pic2.setVisibility(View.GONE);
			String imgPath1 = pathList.get(0);
			if (imgPath1 != null && imgPath1.length() > 0) {
				Bitmap bitmap = ImageUtils.getBitmapByPath(imgPath1);
				int screenW = Utils.getDeviceSize(activity).x;
				int iconW = screenW - Utils.dip2px(activity, 24) * 2;
				// Height keeps the bitmap's aspect ratio at the row width; an 800 by 600 image at
				// width 936 gets height 702, and a bitmap that failed to load falls back to a
				// square.
				int iconH = bitmap == null ? iconW : bitmap.getHeight() * iconW / bitmap.getWidth();
				pic1.setLayoutParams(getLayoutParams4(iconW, iconH));
				pic1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				pic1.setImageBitmap(bitmap);
			}
		} else {
			pic_layout.setVisibility(View.VISIBLE);
			pic1.setVisibility(View.VISIBLE);
			pic2.setVisibility(View.VISIBLE);
			pic1.setLayoutParams(getLayoutParams5(1));
			pic2.setLayoutParams(getLayoutParams5(2));
			String imgPath1 = pathList.get(0);
			String imgPath2 = pathList.get(1);
			if (imgPath1 != null && imgPath1.length() > 0) {
				Bitmap bitmap = ImageUtils.getBitmapByPath(imgPath1);
				pic1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				pic1.setImageBitmap(bitmap);
			}
			if (imgPath2 != null && imgPath2.length() > 0) {
				Bitmap bitmap = ImageUtils.getBitmapByPath(imgPath2);
				pic2.setScaleType(ImageView.ScaleType.CENTER_CROP);
				pic2.setImageBitmap(bitmap);
			}
		}
		quick_upload.addView(quickView, 0);
		quick_upload.setVisibility(View.VISIBLE);
		quick_line.setVisibility(View.VISIBLE);
		// Marks the preview so the next finished refresh removes it.
		hasQuick = true;
		babyinfoXlistView.setSelection(1);
		Map<String, String> map = new HashMap<String, String>();
		if (isCloudAlbum) {
			String url = "http://api.timeline.example/ios/time/post_pic.php";
			// Capture times of the selected images, passed next to the paths to the album upload.
			List<String> time_list = Utils.getSeletedImagesTime(activity);
			map.put("user_id", qq_uid);
			map.put("baby_id", babyId);
			uploadPhotoTask2 = new UploadPhotoTask2(activity, url, map,
					pathList, time_list, progressHandler);
			TaskUtil.execute(uploadPhotoTask2);
		} else {
			String url = "http://api.timeline.example/ios/time/post_time.php";
		
			// The post is dated with today's date in yyyy-MM-dd form from the same Date shown as
			// HH:mm in the preview.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");//设置时间格式
			String today = sdf2.format(date);
			map.put("user_id", qq_uid);
			map.put("baby_id", babyId);
			map.put("time", today);
			map.put("content", saveContent);
			uploadPhotoTask = new UploadPhotoTask(activity, url, map, pathList,
					progressHandler,0);
			TaskUtil.execute(uploadPhotoTask);
		}
		// The saved text and the selection are cleared after the task received pathList, so the
		// next upload starts empty.
		Utils.saveSharedPreferences(activity, "saveContent", "");
		Utils.clearSelectedImages(activity);
		Utils.clearSelectedImagesTime(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		String babyId = Utils.getSharedPreferencesDefault(activity, "hasbaby", localBabyId);
		if (!localBabyId.equals(babyId)) {
				if (babyId.length()>0) {
					handler.sendEmptyMessage(FOREGROUND_LAYOUT_GONE);
					// No baby before: show the first-use guide unless it was already seen
					if (TextUtils.isEmpty(localBabyId) || "0".equals(localBabyId)) {
						String needsHelp1 = Utils.getSharedPreferencesDefault(activity, "needsHelp_1", "0");
						if (!"1".equals(needsHelp1)) {
							timeFragmentListener.showHelp1();
						}
						
					}
				}
				isNew = true;
				localBabyId = babyId;
				updateBabyViewByCache(true);
		}
		
		handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 10000);
		GetRedDotUtils.getInstance().updateRedDot(qq_uid, activity);
		
	}
	
	/**
	 * Host callbacks for the help overlays; set in onAttach and still null when the host does not
	 * implement the interface.
	 */
	public TimeFragmentListener timeFragmentListener;
	
	public interface TimeFragmentListener{
		public void showHelp1();
		public void showHelp2();
		public void dismissHelp2();
	}

	@Override
	public void help1BeginToTimeAlbum() {
		MobclickAgent.onEvent(activity, "baby_control", "help1");
		Intent intent = new Intent(activity, TimeAlbum.class);
		startActivityForResult(intent, YUN_ALBUM_REQUEST_CODE2);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void help2BeginToPublishState() {
		MobclickAgent.onEvent(activity, "baby_control", "help2");
		Intent intent = new Intent(activity, PublishState.class);
		startActivityForResult(intent, PUBLISH_STATE_REQUEST_CODE2);
		activity.overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
	}

}
