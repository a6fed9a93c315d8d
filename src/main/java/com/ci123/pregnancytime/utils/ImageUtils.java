package com.ci123.pregnancytime.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Static bitmap helpers: decoding resources and files, rounding, rotating by EXIF, JPEG bytes,
 * and saving to the SD card.
 */
public class ImageUtils {

	/**
	 * Longest side, in pixels, of a picture decoded by getImage (for upload and full view).
	 */
	private static final int MAX_SIDE = 1280;

	/**
	 * Decodes a drawable resource through its raw stream, in RGB_565 to save memory.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Decodes the file scaled down by powers of two until its longest side is at most 1280 px.
	 * Null if the file cannot be decoded.
	 */
	public static Bitmap getImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (longest / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The file decoded as getImage does, turned upright by its EXIF rotation.
	 */
	public static Bitmap getBitmapByPath(String path) {
		Bitmap bitmap = getImage(path);
		int degree = readPictureDegree(path);
		if (bitmap != null && degree != 0) {
			Bitmap old = bitmap;
			bitmap = rotaingImageView(degree, old);
			old.recycle();
		}
		return bitmap;
	}

	/**
	 * The clockwise rotation stored in the picture's EXIF data (0, 90, 180 or 270).
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * A new bitmap rotated clockwise by angle degrees. The source is left for the caller to
	 * recycle.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * JPEG bytes of the bitmap (quality 90).
	 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * With round true, a copy with corners rounded by pixels; with round false, the largest
	 * centred circle of the bitmap (pixels is not used). Outside the shape is transparent.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels, boolean round) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Rect src;
		Bitmap output;
		if (round) {
			src = new Rect(0, 0, width, height);
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			int side = Math.min(width, height);
			int left = (width - side) / 2;
			int top = (height - side) / 2;
			src = new Rect(left, top, left + side, top + side);
			output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect dst = new Rect(0, 0, output.getWidth(), output.getHeight());
		RectF rectF = new RectF(dst);
		canvas.drawARGB(0, 0, 0, 0);
		if (round) {
			canvas.drawRoundRect(rectF, pixels, pixels, paint);
		} else {
			canvas.drawOval(rectF, paint);
		}
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * Writes the bitmap as a JPEG to the SD card at dir + name (dir is relative to the card's
	 * root, e.g. "/babytime/"), creating the folder, and returns the file's full path.
	 */
	public static String SaveImageToSd(Bitmap bitmap, String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return file.getPath();
	}

	/**
	 * The names sorted in ascending order (the array itself is sorted and returned).
	 */
	public static String[] sort(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
