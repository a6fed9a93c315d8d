/*
 * Decodes local image files off the UI thread and keeps the results in a process-wide memory
 * cache. loadImage returns a cached bitmap immediately or queues a request. dispatch then hands
 * the newest pending requests to a three-thread pool, and execute decodes either a downsampled
 * thumbnail or a full image. An ImageHandler created on the requesting thread delivers each result
 * back there, removes the request and dispatches the next ones. The request lists and the dispatch
 * flag are used from that thread, while the cache is locked because worker threads write to it.
 */
package com.ci123.pregnancytime.imagepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class LocalImageLoader
{
	/**
	 * Eagerly created singleton, so all callers share one pool, queue and cache.
	 */
	private static LocalImageLoader mInstance = new LocalImageLoader();
	private LruCache<String, Bitmap> mMemoryCache = null;
	private ThreadPoolExecutor mThreadPool;
	private ArrayList<ImageRequest> mImagesList;
	private ArrayList<ImageRequest> mOnLoadingList;
	/**
	 * True while a dispatch round is in progress; cleared when the pending list empties.
	 */
	private boolean onDispath = false;

	private LocalImageLoader()
	{
		// 初始化线程池
		mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
		// 存储图片请求Request
		mImagesList = new ArrayList<ImageRequest>();
		// 存储正在加载的图片请求
		mOnLoadingList = new ArrayList<ImageRequest>();

		// Both sides are in kilobytes: with a 64 MB heap the cache holds 16384 KB, and sizeOf
		// charges each bitmap rowBytes times height divided by 1024.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 4;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024; // 获取到image的大小
			}
		};
	}

	public static LocalImageLoader getInstance()
	{
		return mInstance;
	}

	@SuppressLint("HandlerLeak")
	public Bitmap loadImage(Context context, String path, Point point, boolean isHighQuality, ImageCallBack callBack)
	{
		// 内存中读取
		Bitmap bitmap = getBitmapFromMemCache(path);
		if (bitmap == null)
		{
			// 不在忙碌状态，可以直接线程池调度
			onDispath = false;
			// 添加加载请求
			addImageRequest(new ImageRequest(path, point, callBack), isHighQuality, context);
		}
		return bitmap;
	}

	private void addImageRequest(ImageRequest request, boolean isHighQuality,
			Context context)
	{
		if (request != null && !TextUtils.isEmpty(request.getPath()))
		{
			// Removing before adding moves a request equal under ImageRequest.equals to the end,
			// and dispatch serves from the end, so the most recently requested images load first.
			mImagesList.remove(request);
			mImagesList.add(request);

			if (!onDispath)
				dispatch(isHighQuality, context);
		}
	}

	private void removeImageRequest(ImageRequest request, boolean isHighQuality,
			Context context)
	{
		if (request != null && !TextUtils.isEmpty(request.getPath()))
		{
			mImagesList.remove(request);
			// 完成加载从正在执行队列中删除
			mOnLoadingList.remove(request);
			// A finished request frees a thread, so the remaining queue is dispatched again; an
			// empty queue ends the round.
			if (mImagesList.size() > 0)
				dispatch(isHighQuality, context);
			else
				onDispath = false;
		}
	}

	private void dispatch(boolean isHighQuality, Context context)
	{
		onDispath = true;
		// Example: core size 3 with 1 active thread gives 2 spare threads. With 5 pending
		// requests, indices 4 and 3 are submitted; with 1 pending, it is submitted alone. Requests
		// stay in mImagesList until their result arrives.
		if (mThreadPool.getActiveCount() < mThreadPool.getCorePoolSize())
		{
			int spareThreads = mThreadPool.getCorePoolSize()
					- mThreadPool.getActiveCount();
			if (mImagesList.size() < spareThreads)
			{
				// 全部拿去线程池处理
				for (ImageRequest request : mImagesList)
				{
					execute(request, isHighQuality, context);
				}
			} else
			{
				for (int i = mImagesList.size() - 1; i >= mImagesList.size()
						- spareThreads; i--)
				{
					execute(mImagesList.get(i), isHighQuality, context);
				}
			}
		}
	}

	private void execute(final ImageRequest request, final boolean isHighQuality,
			final Context context)
	{
		// Requests already queued or decoding are not submitted again. mOnLoadingList is used on the
		// calling thread only: a request joins it here and leaves it when its result is delivered.
		if (!mOnLoadingList.contains(request))
		{
			// 添加到正在执行队列中
			mOnLoadingList.add(request);
			// The handler is created here, so it binds to the calling thread's Looper, and
			// handleMessage and the callback run on that thread.
			final ImageHandler handler = new ImageHandler(this, request, isHighQuality, context);
			mThreadPool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					Point size = request.getSize();
					// A view not yet measured reports a zero size; the device size is used as the
					// target then.
					if (size == null || size.x == 0 || size.y == 0)
					{
						size = Utils.getDeviceSize(context);
					}
					
					Bitmap mBitmap;
					if (isHighQuality)
					{
						mBitmap = ImageUtils.getImage(request.getPath());
						System.out.println("获取高质量图片：" + request.getPath());
					}
					else
					{
						// Passing true skips the extra downscaling inside
						// decodeThumbBitmapForFile, so thumbnails use computeScale's factor
						// directly.
						mBitmap = decodeThumbBitmapForFile(request.getPath(), size.x, size.y, true);
					}
					// The result may be null when the file is missing or decoding failed. It is
					// posted before caching, and a null result is never cached.
					Message msg = handler.obtainMessage();
					msg.obj = mBitmap;
					handler.sendMessage(msg);
					addBitmapToMemoryCache(request.getPath(), mBitmap);
				}
			});
		}
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		// An existing entry is kept, so a second decode of the same path does not replace it.
		if (getBitmapFromMemCache(key) == null && bitmap != null)
		{
			synchronized (mMemoryCache)
			{
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	private Bitmap getBitmapFromMemCache(String key)
	{
		synchronized (mMemoryCache)
		{
			Bitmap bitmap = mMemoryCache.get(key);
			if (bitmap != null)
			{
				// 调整到前端
				mMemoryCache.remove(key);
				mMemoryCache.put(key, bitmap);
				return bitmap;
			}
		}
		return null;
	}

	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth,
			int viewHeight, boolean isHighQuality)
	{
		Bitmap bitmap = null;
		File f = new File(path);
		if (!f.exists())
		{
			return null;
		}else{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, which computeScale needs before the real
			// decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeScale(options, viewWidth, viewHeight);
			if (!isHighQuality)
				options.inSampleSize += options.inSampleSize / 2 + 2;
			// RGB_565 stores two bytes per pixel, half of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try
			{
				bitmap = BitmapFactory.decodeFile(path, options);
				int orientation = Utils.readPictureDegree(path);
				// Rotating by the file's orientation creates a new bitmap, so the unrotated one is
				// recycled.
				if (orientation != 0)
				{
					Bitmap bm2 = bitmap;
					bitmap = Utils.rotaingImageView(orientation, bm2);
					bm2.recycle();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}
	}

	private int computeScale(BitmapFactory.Options options, int reqWidth,
			int reqHeight)
	{
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth)
		{
			final int heightRatio = Math.round((float) options.outHeight
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) options.outWidth
					/ (float) reqWidth);
			// Takes the smaller ratio, then raises it until the pixel count is at most twice the
			// requested area. Example: a 1000x1000 image for 100x400 gives ratios 3 and 10, so 3;
			// 1000000/9 exceeds 80000, but 1000000/16 does not, so the result is 4.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			final float totalPixels = options.outWidth * options.outHeight;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
			{
				inSampleSize++;
			}

		}
		return inSampleSize;
	}

	public interface ImageCallBack
	{
		void onImageLoader(Bitmap bitmap, String path);
	}

	private static class ImageHandler extends Handler
	{
		/**
		 * Weak references keep this handler, and any queued message, from holding the loader or
		 * the request alive.
		 */
		private final WeakReference<LocalImageLoader> mLoader;
		private final WeakReference<ImageRequest> mRequest;
		private final boolean isHighQuality;
		private final Context context;

		public ImageHandler(LocalImageLoader loader, ImageRequest request,
				boolean isHighQuality, Context context)
		{
			mLoader = new WeakReference<LocalImageLoader>(loader);
			mRequest = new WeakReference<ImageRequest>(request);
			this.isHighQuality = isHighQuality;
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			ImageRequest request = mRequest.get();
			if (request != null)
			{
				LocalImageLoader loader = mLoader.get();
				if (loader != null)
				{
					// Removing the request first lets the next requests start before the caller
					// handles this bitmap.
					loader.removeImageRequest(request, isHighQuality, context);
				}

				//回调
				request.getCallBack().onImageLoader((Bitmap) msg.obj,request.getPath());
				
			}
		}
	}

}
