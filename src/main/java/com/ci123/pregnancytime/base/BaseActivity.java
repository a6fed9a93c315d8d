package com.ci123.pregnancytime.base;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain Activity base of the app's screens. It overrides no lifecycle method, so each subclass
 * keeps the visibility it declares. It only adds replaceBlank for the screens that send text.
 */
public class BaseActivity extends Activity {

	/**
	 * Removes spaces, tabs, carriage returns and newlines, e.g. " a b\n" becomes "ab". A null
	 * string gives "".
	 */
	public String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
}
