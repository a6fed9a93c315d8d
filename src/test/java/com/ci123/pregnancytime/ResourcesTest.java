/*
 * Inflates each layout in R.layout, found by reflection over its int fields, with the app theme
 * set so theme attributes resolve, into an unattached FrameLayout parent.
 */
package com.ci123.pregnancytime;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every layout inflates: each view class it names exists and takes the attributes it is given. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.setTheme(R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(app);
		for (Field layout : R.layout.class.getFields()) {
			try {
				assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(app), false));
			} catch (RuntimeException e) {
				// The layout's field name is added so a failure names the file that broke.
				throw new AssertionError("layout " + layout.getName(), e);
			}
		}
	}
}
