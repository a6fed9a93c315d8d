/*
 * Converts bracketed emoticon tags in text into inline pictures, using a tag-to-drawable table
 * that is built lazily from the asset file and held by one shared instance. Every public path
 * (getExpressionString, getFaceTags, getFaceResId) goes through getFaceMap, so the first caller
 * pays for reading the asset. The table is insertion-ordered, so the tag list keeps the file's
 * line order.
 */
package com.ci123.pregnancytime.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoticon tags such as [微笑] into pictures. The tags and their drawables are read from
 * assets/emoji.txt ("tag,drawable_name" per line) on first use.
 */
public class FaceConversionUtil {
	private static FaceConversionUtil mFaceConversionUtil;
	private Map<String, Integer> faceMap;

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * @param mode 1 for text shown in lists and pages, 2 for edit boxes (a larger picture)
	 */
	public SpannableString getExpressionString(Context context, String text, int mode) {
		SpannableString spannableString = new SpannableString(text);
		Map<String, Integer> map = getFaceMap(context);
		float density = context.getResources().getDisplayMetrics().density;
		// Mode 1 gives a 20dp square and any other mode gives 24dp; for example, density 2.0 with
		// mode 2 gives 48 pixels.
		int size = (int) ((mode == 1 ? 20 : 24) * density);
		// Matches a bracket, one or more non-bracket characters and a closing bracket, so in
		// "[[微笑]]" only the inner "[微笑]" matches.
		Matcher matcher = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(text);
		while (matcher.find()) {
			Integer resId = map.get(matcher.group());
			// Bracketed text with no table entry stays as plain text.
			if (resId == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// A drawable's bounds start empty, so without this the span would take up no space.
			drawable.setBounds(0, 0, size, size);
			// Exclusive on both ends, so text typed right before or after the tag is not pulled
			// into the picture's span.
			spannableString.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/** The tags in the order of the table (the face panel's cells). */
	List<String> getFaceTags(Context context) {
		// A new list of the keys in file order, so callers can change it without touching the
		// table.
		return new ArrayList<String>(getFaceMap(context).keySet());
	}

	int getFaceResId(Context context, String tag) {
		return getFaceMap(context).get(tag);
	}

	/**
	 * Locking the instance means concurrent first calls read the asset only once.
	 */
	private synchronized Map<String, Integer> getFaceMap(Context context) {
		if (faceMap == null) {
			faceMap = new LinkedHashMap<String, Integer>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						context.getAssets().open("emoji.txt"), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without exactly two comma fields are skipped; "tag," splits to one
					// field, because trailing empty strings are dropped. A repeated tag keeps its
					// first position with the later drawable.
					String[] parts = line.trim().split(",");
					if (parts.length == 2) {
						// A name with no matching drawable yields 0, which is still stored.
						int resId = context.getResources().getIdentifier(parts[1], "drawable",
								context.getPackageName());
						faceMap.put(parts[0], resId);
					}
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return faceMap;
	}
}
