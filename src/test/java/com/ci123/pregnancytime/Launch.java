package com.ci123.pregnancytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ci123.pregnancytime.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test; left out of the plain run): runs the app as its host would. The server
 * stand-in comes up, the manifest's launcher activity is created, its 3 s pass, and each screen it
 * opens is followed; every screen is drawn to target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			File dir = new File("target/screens");
			dir.mkdirs();
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			for (int n = 1; intent != null && n <= 10; n++) {
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
				settle();
				File png = new File(dir, n + "-" + screen.getSimpleName() + ".png");
				draw(activity.getWindow().getDecorView(), png);
				System.out.println("screen " + n + ": " + screen.getName() + " -> " + png);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			StubServer.stop();
		}
	}

	/** Lets the screen's worker threads answer and the main looper run what they post. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void draw(View decor, File png) throws Exception {
		int w = decor.getResources().getDisplayMetrics().widthPixels;
		int h = decor.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
