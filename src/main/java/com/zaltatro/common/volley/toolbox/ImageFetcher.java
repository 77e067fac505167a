/*
 * Loads images into ImageViews off the main thread. Each request gets a key built from the URL and
 * its decoration settings. A memory-cache hit is shown at once; otherwise a worker reads the
 * MD5-named disk file or downloads through BitmapUtil, decodes with power-of-two sampling, scales
 * and decorates the bitmap, caches it and posts it to the main thread. pendingViews holds the
 * latest key per view, so results for a view that has since been rebound are dropped. pauseLock
 * holds queued work until resumeWork is called.
 */
package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltatro.common.util.BitmapUtil;
import com.zaltatro.common.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步图片加载：小线程池下载（HttpURLConnection），内存 LruCache + 缓存目录下名为 cacheName 的磁盘缓存，
 * 按要求画圆角/边框，加载完成前显示占位图。pauseWork 期间排队的加载等待 resumeWork。
 */
public class ImageFetcher {

	/**
	 * Core and maximum pool size are equal, so there are never more than three workers; extra
	 * loads wait in the unbounded queue.
	 */
	private static final int THREAD_COUNT = 3;

	/**
	 * Capacity and entry sizes are both in kilobytes, as computed by sizeOf.
	 */
	private final LruCache<String, Bitmap> memoryCache;

	private final File diskCacheDir;

	/**
	 * Guarded by this instance's monitor. The shown code only ever sets it to false, in
	 * closeCache.
	 */
	private boolean diskCacheOpen = true;

	/**
	 * Decoded bitmaps are posted here because views may only be touched on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final ThreadPoolExecutor executor;

	/** 每个视图当前要显示的图片（缓存键），过期的结果不再贴上。 */
	private final Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();

	private final Object pauseLock = new Object();

	/**
	 * Guarded by pauseLock; workers block in waitIfPaused while it is true.
	 */
	private boolean paused = false;

	public ImageFetcher(Context context, String cacheName) {
		// One eighth of the heap limit in KB; for example, a 256 MB limit gives a 32768 KB cache.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Adding 1 makes every entry cost at least 1 KB, so integer division never makes a
				// tiny bitmap free.
				return value.getByteCount() / 1024 + 1;
			}
		};
		diskCacheDir = new File(context.getCacheDir(), cacheName);
		executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Idle workers end after 30 seconds, so an unused fetcher holds no threads.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * 加载到普通 ImageView：图片缩放到视图的布局尺寸，画 cornerRx/cornerRy 圆角和 borderWidth 宽的边框。
	 */
	public void loadImage(String url, ImageView view, int cornerRx, int cornerRy, int borderColor,
			int borderWidth, Drawable placeholder) {
		int width = 0;
		int height = 0;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Explicit positive layout sizes win. wrap_content and match_parent are negative
		// constants, so they fall through to the measured size. An unmeasured view stays at 0 x 0,
		// which skips both sampling and scaling.
		if (lp != null && lp.width > 0 && lp.height > 0) {
			width = lp.width;
			height = lp.height;
		} else if (view.getWidth() > 0 && view.getHeight() > 0) {
			width = view.getWidth();
			height = view.getHeight();
		}
		// The view size serves as both the decode target and the final size, with circle turned
		// off.
		load(url, view, placeholder, width, height, width, height, false, borderColor, borderWidth,
				cornerRx, cornerRy);
	}

	/**
	 * 加载到 NetworkImageView：按 decodeWidth/decodeHeight 采样解码，缩放到 width/height，
	 * circle 为 true 时裁成圆形，否则画 roundX/roundY 圆角；borderWidth 大于 0 时画边框。
	 */
	public void loadImage(String url, NetworkImageView view, BitmapDrawable placeholder,
			int decodeWidth, int decodeHeight, int width, int height, boolean circle,
			int borderColor, int borderWidth, int roundX, int roundY) {
		load(url, view, placeholder, decodeWidth, decodeHeight, width, height, circle, borderColor,
				borderWidth, roundX, roundY);
	}

	/** 清空内存缓存和磁盘缓存。 */
	public void clearCache() {
		memoryCache.evictAll();
		// listFiles returns null when the directory does not exist. Leftover temporary files are
		// deleted along with the cached images.
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** 关闭磁盘缓存并丢弃排队中的加载；之后的加载只用内存缓存和网络。 */
	public void closeCache() {
		synchronized (this) {
			diskCacheOpen = false;
		}
		// Only queued tasks are dropped. Tasks that are already running still finish and fill the
		// memory cache, but with pendingViews cleared their results are not shown.
		executor.getQueue().clear();
		synchronized (pendingViews) {
			pendingViews.clear();
		}
		// Resuming wakes any workers blocked in waitIfPaused so they are not left waiting forever.
		resumeWork();
	}

	/** 暂停：排队的加载等到 resumeWork 再执行（列表快速滑动时用）。 */
	public void pauseWork() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public void resumeWork() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	/**
	 * Removes the view's pending key, so any in-flight result for it is discarded when it arrives.
	 */
	void cancel(ImageView view) {
		synchronized (pendingViews) {
			pendingViews.remove(view);
		}
	}

	private void load(final String url, final ImageView view, Drawable placeholder,
			final int decodeWidth, final int decodeHeight, final int width, final int height,
			final boolean circle, final int borderColor, final int borderWidth, final int roundX,
			final int roundY) {
		// An empty URL shows the placeholder and also cancels any earlier load for this view.
		if (TextUtils.isEmpty(url)) {
			cancel(view);
			view.setImageDrawable(placeholder);
			return;
		}
		// The key holds every decoration input, for example "u|100x100|false|8,8|0,0", so the same
		// URL with different decorations is cached separately. The decode size is not part of the
		// key.
		final String key = url + "|" + width + "x" + height + "|" + circle + "|" + roundX + ","
				+ roundY + "|" + borderColor + "," + borderWidth;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			cancel(view);
			view.setImageBitmap(cached);
			return;
		}
		// The placeholder is set before queuing, so a recycled view does not keep showing its
		// previous image while loading.
		view.setImageDrawable(placeholder);
		synchronized (pendingViews) {
			// Overwriting the view's key makes any earlier in-flight load for the same view stale.
			pendingViews.put(view, key);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The wait happens on the worker before any disk or network access, so paused
				// loads do no I/O.
				waitIfPaused();
				// Skips the whole fetch if the view was rebound or cancelled while the task sat in
				// the queue.
				if (!isWanted(view, key)) {
					return;
				}
				Bitmap bitmap = fetchBitmap(url, decodeWidth, decodeHeight);
				if (bitmap == null) {
					// A failed fetch leaves the placeholder in place, and the view's key stays
					// pending.
					return;
				}
				final Bitmap result = decorate(bitmap, width, height, circle, borderColor,
						borderWidth, roundX, roundY);
				// The bitmap is cached before posting, so a later request with the same key hits
				// memory even if this view no longer wants it.
				memoryCache.put(key, result);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread because the view may have been rebound
						// while this bitmap was being decoded.
						if (isWanted(view, key)) {
							// Clearing the key marks this load as finished for the view.
							cancel(view);
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private boolean isWanted(ImageView view, String key) {
		synchronized (pendingViews) {
			return key.equals(pendingViews.get(view));
		}
	}

	private void waitIfPaused() {
		synchronized (pauseLock) {
			while (paused) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait, and the load then continues even while paused.
					return;
				}
			}
		}
	}

	private Bitmap fetchBitmap(String url, int decodeWidth, int decodeHeight) {
		boolean useDisk;
		synchronized (this) {
			// Takes a snapshot of the flag, so a closeCache that runs during this fetch does not
			// stop it from using the disk.
			useDisk = diskCacheOpen;
		}
		// The URL is hashed into a file name; since the decode size is not included, one file
		// serves every requested size.
		File file = new File(diskCacheDir, md5(url));
		if (useDisk && file.exists()) {
			Bitmap bitmap = null;
			try {
				bitmap = decode(FileUtil.readBytes(new FileInputStream(file)), decodeWidth, decodeHeight);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				return bitmap;
			}
			// A file that cannot be read or decoded is deleted, and the image is downloaded again
			// below.
			file.delete();
		}
		byte[] data = BitmapUtil.loadBytes(url);
		if (data == null) {
			return null;
		}
		// The raw bytes are cached rather than the decoded bitmap, so later requests can decode
		// them at other sizes.
		if (useDisk) {
			writeToDisk(file, data);
		}
		return decode(data, decodeWidth, decodeHeight);
	}

	/** 先写临时文件再改名，别的线程不会读到写了一半的文件。 */
	private void writeToDisk(File file, byte[] data) {
		diskCacheDir.mkdirs();
		// Including the thread id in the temp name stops two workers fetching the same URL from
		// writing the same temp file.
		File tmp = new File(diskCacheDir, file.getName() + ".tmp" + Thread.currentThread().getId());
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			// Setting out to null stops the finally block from closing the stream a second time.
			out = null;
			// If the rename fails, the temp file is deleted and no partial file is left under the
			// final name.
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static Bitmap decode(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sampling is used only when both requested sides are positive; otherwise the image is
		// decoded at full resolution.
		if (reqWidth > 0 && reqHeight > 0) {
			options.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth and outHeight without allocating any pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Finds the largest power of two that keeps both sides at or above the request. For a
			// 1000x800 image and a 200x200 request: 2 gives 500x400, 4 gives 250x200, 8 would give
			// 125x100 and is too small, so sample is 4.
			while (options.outWidth / (sample * 2) >= reqWidth
					&& options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static Bitmap decorate(Bitmap source, int width, int height, boolean circle,
			int borderColor, int borderWidth, int roundX, int roundY) {
		Bitmap bitmap = source;
		// Scales only when a positive target is given and it differs from the decoded size.
		if (width > 0 && height > 0
				&& (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		float rx = roundX;
		float ry = roundY;
		if (circle) {
			// The radius is half the shorter side; on a 200x100 bitmap that is 50, which gives a
			// pill shape with fully rounded ends.
			rx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
			ry = rx;
		}
		// With no corners and no border, the scaled bitmap is returned as is, and no extra bitmap
		// is allocated.
		if (rx <= 0 && ry <= 0 && borderWidth <= 0) {
			return bitmap;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(rect, rx, ry, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			// A stroke is centred on its path, so insetting by half its width keeps the border
			// inside the bitmap. The radii shrink by the same amount, with a floor of 0; for
			// example, width 4 and radius 10 give an inset of 2 and a radius of 8.
			float half = borderWidth / 2f;
			rect.inset(half, half);
			canvas.drawRoundRect(rect, Math.max(0, rx - half), Math.max(0, ry - half), border);
		}
		return output;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, giving a 32-character file name.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the decimal string hash of the URL is used as the
			// file name instead.
			return String.valueOf(text.hashCode());
		}
	}
}
