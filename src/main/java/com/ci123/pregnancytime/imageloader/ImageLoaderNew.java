package com.ci123.pregnancytime.imageloader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ci123.pregnancytime.utils.Cache;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;
import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Loads an image URL into an ImageView off the main thread: placeholder first, then the picture from the memory
 * cache (utils.Cache), the disk cache (DiskLruCache in Utils.getDiskCacheDir(ctx, "bitmap"), the one AppSet
 * measures and clears) or the network.
 */
public class ImageLoaderNew {

	private static final long DISK_CACHE_SIZE = 60 * 1024 * 1024L;
	private static final Object DISK_LOCK = new Object();

	private static ImageLoaderNew instance;

	private Context context;
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	// the url each view waits for, so a recycled view shows only its last request
	private Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private ImageLoaderNew(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageLoaderNew getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoaderNew(context);
		}
		return instance;
	}

	/**
	 * @param round    a round picture (avatars)
	 * @param fitWidth the view's height follows the picture's ratio; mode 0 keeps at most the picture's own
	 *                 width, modes 1 and 2 fill the width the view has
	 */
	public void displayImage(final String url, final ImageView imageView, int defaultRes, final boolean round,
			final boolean fitWidth, final int mode) {
		imageView.setImageResource(defaultRes);
		if (url == null || url.length() == 0) {
			requests.remove(imageView);
			return;
		}
		requests.put(imageView, url);
		final String memoryKey = round ? url + "#round" : url;
		Bitmap cached = Cache.getBitmapFromCache(memoryKey);
		if (cached != null && !(fitWidth && imageView.getParent() == null)) {
			requests.remove(imageView);
			show(imageView, cached, fitWidth, mode);
			return;
		}
		if (cached != null) {
			// the view is not in its parent yet: show once it is
			postResult(url, imageView, cached, fitWidth, mode);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = loadBitmap(url);
				if (bitmap != null && round) {
					bitmap = ImageUtils.toRoundCorner(bitmap, 0, false);
				}
				if (bitmap != null) {
					synchronized (Cache.mHardBitmapCache) {
						Cache.mHardBitmapCache.put(memoryKey, bitmap);
					}
					postResult(url, imageView, bitmap, fitWidth, mode);
				}
			}
		});
	}

	private void postResult(final String url, final ImageView imageView, final Bitmap bitmap, final boolean fitWidth,
			final int mode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (url.equals(requests.get(imageView))) {
					requests.remove(imageView);
					show(imageView, bitmap, fitWidth, mode);
				}
			}
		});
	}

	private void show(ImageView imageView, Bitmap bitmap, boolean fitWidth, int mode) {
		if (fitWidth && bitmap.getWidth() > 0) {
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			int width = lp != null && lp.width > 0 ? lp.width : 0;
			if (width == 0 && imageView.getParent() instanceof View) {
				View parent = (View) imageView.getParent();
				width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
				if (lp instanceof ViewGroup.MarginLayoutParams) {
					width -= ((ViewGroup.MarginLayoutParams) lp).leftMargin + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
				}
			}
			if (width <= 0) {
				width = Utils.getDeviceSize(context).x;
			}
			if (mode == 0) {
				width = Math.min(width, bitmap.getWidth());
			}
			int height = width * bitmap.getHeight() / bitmap.getWidth();
			// a copy: callers share one LayoutParams object among list rows
			if (lp instanceof LinearLayout.LayoutParams) {
				lp = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) lp);
			} else if (lp == null) {
				lp = new ViewGroup.LayoutParams(width, height);
			}
			lp.width = width;
			lp.height = height;
			imageView.setLayoutParams(lp);
		}
		imageView.setImageBitmap(bitmap);
	}

	private Bitmap loadBitmap(String url) {
		String key = hashKey(url);
		byte[] data = readDisk(key);
		if (data == null) {
			data = HttpUtils.getHttpBytes(url, 20000);
			if (data != null) {
				writeDisk(key, data);
			}
		}
		if (data == null) {
			return null;
		}
		// decode at most about the screen's width
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int maxWidth = Utils.getDeviceSize(context).x;
		int sample = 1;
		while (maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	// The cache is opened for each use and closed again, as AppSet opens, measures and deletes the same directory.
	private DiskLruCache openDisk() throws IOException {
		File dir = Utils.getDiskCacheDir(context, "bitmap");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return DiskLruCache.open(dir, getAppVersion(), 1, DISK_CACHE_SIZE);
	}

	private byte[] readDisk(String key) {
		synchronized (DISK_LOCK) {
			DiskLruCache cache = null;
			try {
				cache = openDisk();
				DiskLruCache.Snapshot snapshot = cache.get(key);
				if (snapshot == null) {
					return null;
				}
				byte[] data = HttpUtils.readAll(snapshot.getInputStream(0));
				snapshot.close();
				return data;
			} catch (IOException e) {
				return null;
			} finally {
				close(cache);
			}
		}
	}

	private void writeDisk(String key, byte[] data) {
		synchronized (DISK_LOCK) {
			DiskLruCache cache = null;
			try {
				cache = openDisk();
				DiskLruCache.Editor editor = cache.edit(key);
				if (editor != null) {
					OutputStream out = editor.newOutputStream(0);
					out.write(data);
					out.close();
					editor.commit();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(cache);
			}
		}
	}

	private void close(DiskLruCache cache) {
		if (cache != null) {
			try {
				cache.close();
			} catch (IOException e) {
			}
		}
	}

	// the same version AppSet opens the cache with (a different one would wipe it)
	private int getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(url.hashCode()).replace('-', '_');
		}
	}
}
