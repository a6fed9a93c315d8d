/*
 * Checks where Splash sends the user by building it, advancing the main looper's clock three
 * seconds and reading the next started intent. Guide or Home is chosen from the sign-in
 * preferences and whether isFirstIn matches the app version, and the shortcut request is seen in
 * the app's broadcast list.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** Start and route: Splash sends a new user to the guide, a known one to Home, and asks for the shortcut once. */
public class StartTest extends ServerTest {

	private Intent startSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Three seconds of looper time are idled without real waiting, enough for Splash's delayed
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void newUserGoesToGuideAndShortcutIsAskedForOnce() {
		assertEquals(Guide.class.getName(), startSplash().getComponent().getClassName());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
		int count = sent.size();
		startSplash();
		// A second start adds no broadcast, so the shortcut is asked for once only.
		assertEquals(count, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void knownUserOfThisVersionGoesHome() throws Exception {
		signIn("device-1");
		assertEquals(Home.class.getName(), startSplash().getComponent().getClassName());
		// An isFirstIn other than this version's name sends even a signed-in user to the guide.
		Utils.saveSharedPreferences(app, "isFirstIn", "0.9");
		assertTrue(startSplash().getComponent().getClassName().endsWith("Guide"));
	}

	@Test
	public void backOnTheSplashOpensNothingLater() {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		splash.get().onBackPressed();
		// After back and destroy, the idled delay must start nothing.
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
