package com.ci123.pregnancytime;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ci123.pregnancytime.stub.StubServer;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Base of the tests that drive the screens against the server stand-in, which each test starts empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	/** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Signs in a new user as the guide's quick login does, and returns the server's answer. */
	protected JSONObject signIn(String device) throws Exception {
		JSONObject json = HttpUtils.getHttpJsonObject("http://www.portal.example/ios/time/visit_login.php?mobile_id="
				+ device + "&sim_id=0&type=61");
		Utils.saveSharedPreferences(app, "uid", json.getString("uid"));
		Utils.saveSharedPreferences(app, "login", json.getString("login"));
		Utils.saveSharedPreferences(app, "hasbaby", json.getString("hasbaby"));
		Utils.saveSharedPreferences(app, "qq_uid", json.getString("mama_id"));
		Utils.saveSharedPreferences(app, "qq_bind", json.getString("bind"));
		Utils.saveSharedPreferences(app, "isFirstIn", Utils.getVersionName(app));
		return json;
	}
}
