/*
 * Drives the guide, sign-in and home screens under Robolectric against the stub server. Each test
 * builds an activity, fires clicks or web view navigations, and waits for the answers to show up
 * as shared preference keys or started activities. It then checks those keys against the server's
 * tables. Quick login depends on the device id set through the telephony shadow. QQ login and bind
 * get the address that the sign-in page links to, so no browser is needed. The home test switches
 * tabs, dismisses the first-use help and times the back press on the main looper's clock.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.MessageFragment;
import com.ci123.pregnancytime.home.MyFragment;
import com.ci123.pregnancytime.home.QuanFragment;
import com.ci123.pregnancytime.home.TimeFragment;
import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/** Guide and quick login, QQ login and bind, and the Home shell. */
public class AccountTest extends ServerTest {

	/**
	 * Sets the id that the shadowed TelephonyManager reports; the last test shows that a null id
	 * hides the quick-login button.
	 */
	private void setDevice(String id) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	/**
	 * setup() runs the whole lifecycle up to visible, so work the Guide starts on its own is
	 * already under way when this returns.
	 */
	private Guide guide() {
		return Robolectric.buildActivity(Guide.class).setup().get();
	}

	/**
	 * Resolves the view by its resource name within the activity's own package rather than through
	 * an R field; an unknown name gives id 0 and so a null view.
	 */
	private View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/**
	 * Pops the next started intent, so a second call sees the one after it; returns null when
	 * nothing was started.
	 */
	private String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Each device id maps to one server user: the first visit creates it, and a repeat visit gets
	 * the same row back.
	 */
	@Test
	public void quickLoginGivesEachDeviceItsUserAndOpensHome() throws Exception {
		setDevice("860000000000001");
		final Guide g = guide();
		((ViewPager) view(g, "viewPager")).setCurrentItem(2);
		// the answer arrives (qq_bind is the last key saved) and the dialog of the last page goes
		waitFor(() -> !"".equals(Utils.getSharedPreferences(app, "qq_bind"))
				&& !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// The click comes only after the wait, because the saved keys and the dismissed dialog are
		// what let it open Home.
		view(g, "quickLogin").performClick();
		assertEquals(Home.class.getName(), started(g));
		// The user row's uid goes to "uid" and its id goes to "qq_uid"; quick login leaves
		// "qq_bind" at "0".
		JSONObject user = server.find("users", "mobile_id", "860000000000001");
		assertEquals(user.getString("uid"), Utils.getSharedPreferences(app, "uid"));
		assertEquals(user.getString("id"), Utils.getSharedPreferences(app, "qq_uid"));
		assertEquals("0", Utils.getSharedPreferences(app, "qq_bind"));
		assertEquals("0", Utils.getSharedPreferences(app, "hasbaby"));
		assertEquals("1", Utils.getSharedPreferences(app, "login"));

		// the same device gets the same user back; another device a new one
		Utils.saveSharedPreferences(app, "uid", "0");
		// Resetting "uid" to "0" first lets the wait tell a new answer from the stored one; this
		// Guide logs in without any click.
		guide();
		waitFor(() -> !"0".equals(Utils.getSharedPreferences(app, "uid")));
		assertEquals(user.getString("uid"), Utils.getSharedPreferences(app, "uid"));
		Utils.saveSharedPreferences(app, "uid", "0");
		setDevice("860000000000002");
		guide();
		waitFor(() -> !"0".equals(Utils.getSharedPreferences(app, "uid")));
		// Only two rows: the repeated id added none, and the new id added one.
		assertEquals(2, server.table("users").size());

		// without a device id there is no quick login
		Utils.saveSharedPreferences(app, "uid", "0");
		// With no device id, the button is gone before any request.
		setDevice(null);
		assertEquals(View.GONE, view(guide(), "quickLogin").getVisibility());
	}

	/**
	 * A failed answer must not leave a dialog up for good, and a user coming back should reach
	 * Home without waiting.
	 */
	@Test
	public void failedQuickLoginLetsGoAndAReturningUserIsNotHeldUp() throws Exception {
		setDevice("860000000000003");
		// an answer without the user's keys fails (toast, dialog gone); a retry after it logs in
		server.route("visit_login.php", req -> new JSONObject().put("ret", "1"));
		// The Guide is built after the route is set, so its first request gets the keyless
		// {"ret":"1"} answer.
		final Guide g = guide();
		waitFor(() -> "网络不给力，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		// A click after the failure opens a dialog; the next lines require it to close by itself.
		view(g, "quickLogin").performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitFor(() -> !dialog.isShowing());
		// A fresh server replaces the one holding the failing route, so the retry gets a normal
		// answer.
		StubServer.stop();
		server = StubServer.start();
		view(g, "quickLogin").performClick();
		// peek leaves the intent in place, so started() below can still pop it.
		waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
		assertEquals(Home.class.getName(), started(g));

		// a returning user (after an upgrade) reaches the last page without a dialog that never goes
		Guide again = guide();
		((ViewPager) view(again, "viewPager")).setCurrentItem(2);
		// Running the posted tasks lets any dialog that the last page opens finish before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertFalse(latest.isShowing());
		view(again, "quickLogin").performClick();
		assertEquals(Home.class.getName(), started(again));
	}

	/** Does the browser's part: fetches the sign-in page and returns the address it leads to. */
	private String signInPage(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = con.getInputStream();
		// The "\A" delimiter matches only at the start of input, so the single token is the whole
		// page.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		int at = page.indexOf("href=\"") + 6;
		return page.substring(at, page.indexOf('"', at));
	}

	/**
	 * The WebViewClient's shouldOverrideUrlLoading is called by hand with next, as a real page
	 * would trigger it when it navigates.
	 */
	private QQLogin qqLogin(Intent intent, String next) {
		QQLogin q = Robolectric.buildActivity(QQLogin.class, intent).setup().get();
		WebView web = (WebView) view(q, "webView");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		return q;
	}

	@Test
	public void qqLoginSignsInAndOpensHome() throws Exception {
		// No device id, so quick login is hidden and only the QQ path signs in.
		setDevice(null);
		Guide g = guide();
		view(g, "qqLogin").performClick();
		Intent intent = shadowOf(g).getNextStartedActivity();
		assertEquals(QQLogin.class.getName(), intent.getComponent().getClassName());
		final QQLogin q = qqLogin(intent, signInPage(intent.getStringExtra("url")));
		waitFor(() -> shadowOf(q).peekNextStartedActivity() != null);
		assertEquals(Home.class.getName(), started(q));
		// The QQ sign-in made the only users row, so it is at index 0.
		JSONObject user = server.table("users").get(0);
		assertEquals(user.getString("id"), Utils.getSharedPreferences(app, "qq_uid"));
		assertEquals(user.getString("uid"), Utils.getSharedPreferences(app, "uid"));
		assertEquals("1", Utils.getSharedPreferences(app, "qq_bind"));
		// Both QQLogin and the Guide that opened it finish.
		assertTrue(q.isFinishing());
		assertTrue(g.isFinishing());

		// an unknown user id: the failure toast, nothing opened
		final QQLogin bad = qqLogin(intent, "http://login.example/yunqi/connect/oauth/getu.php?id=99999");
		// Getting the network failure toast, and no started activity, is the whole outcome for an
		// id the server lacks.
		waitFor(() -> "网络不给力，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(started(bad));
	}

	@Test
	public void qqBindFromSettingsBindsAndRestarts() throws Exception {
		setDevice("860000000000004");
		// The test is signed in before settings open, so the bind attaches QQ to this existing
		// account.
		JSONObject me = signIn("860000000000004");
		AppSet set = Robolectric.buildActivity(AppSet.class).setup().get();
		view(set, "bindQQ").performClick();
		Intent intent = shadowOf(set).getNextStartedActivity();
		// The "from" extra marks this QQLogin run as a bind, which ends at Splash rather than
		// Home.
		assertEquals("appset_qqbind", intent.getStringExtra("from"));
		final QQLogin q = qqLogin(intent, signInPage(intent.getStringExtra("url")));
		waitFor(() -> shadowOf(q).peekNextStartedActivity() != null);
		assertEquals("1", Utils.getSharedPreferences(app, "qq_bind"));
		assertEquals("1", server.find("users", "uid", me.getString("uid")).getString("bind"));
		// After a bind, "qq_uid" holds the signed-in user's mama_id.
		assertEquals(me.getString("mama_id"), Utils.getSharedPreferences(app, "qq_uid"));
		assertEquals(Splash.class.getName(), started(q));
		assertTrue(q.isFinishing());
	}

	@Test
	public void homeTabsHelpAndDoubleBack() throws Exception {
		signIn("860000000000005");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Robolectric shadows TabHost (no tab views in the TabWidget), so select tabs as a tab click does
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		// kinds[i] is the fragment expected on tab i under the tag "tab"+(i+1); for example, i=2
		// gives "tab3" holding a MessageFragment.
		Class<?>[] kinds = { TimeFragment.class, QuanFragment.class, MessageFragment.class, MyFragment.class };
		for (int i = 3; i >= 0; i--) {
			// The tab is selected in code, which is what a tab click does.
			tabs.setCurrentTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(kinds[i].isInstance(home.getSupportFragmentManager().findFragmentByTag("tab" + (i + 1))));
			assertTrue(home.getSupportFragmentManager().findFragmentByTag("tab" + (i + 1)).isVisible());
		}

		// the first-use help: the first overlay hands on to the cloud album, the second to publishing
		View help1 = view(home, "first_in_help1_layout");
		home.showHelp1();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, help1.getVisibility());
		help1.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, help1.getVisibility());
		// Dismissing the overlay records "needsHelp_1" as "1" and opens TimeAlbum.
		assertEquals("1", Utils.getSharedPreferences(app, "needsHelp_1"));
		assertEquals(TimeAlbum.class.getName(), started(home));

		// back: once toasts, twice within 2 s leaves; after 2 s it starts over
		home.onBackPressed();
		assertEquals("再按一次退出亲子时光", ShadowToast.getTextOfLatestToast());
		// Three seconds passes the 2-second window, so the next press only toasts again, and the
		// one right after it finishes Home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
