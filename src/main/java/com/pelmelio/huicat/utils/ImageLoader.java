/*
 * Shows a network image in a view from an in-memory LRU cache, else from a file in the app's cache
 * directory, else from the network. Misses run on a pool of three threads. Each one downloads when
 * the file is absent, decodes it, caches the bitmap in memory and posts the display to the main
 * thread. There the image is shown only if the view still wants that URL.
 */
package com.pelmelio.huicat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片：内存缓存 + 文件缓存（应用 cache 目录），后台下载，主线程显示
 */
public class ImageLoader {

	/** 记在 view 上的最后一次请求的地址，复用的 view 只显示它最后要的图 */
	private static final int URL_TAG = "imageUrl".hashCode();

	/** 内存缓存，占最大内存的 1/8 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		// Entries are weighed in bytes, so the limit of one eighth of max memory is a byte budget.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 加载 url 的图片到 target：ImageView 设为图片，其他 View 设为背景
	 */
	public static void loadImageWithCache(final String url, final View target) {
		// Set before the cache lookup, so a load still running for an earlier URL finds a newer
		// tag and skips showing.
		target.setTag(URL_TAG, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			show(target, cached);
			return;
		}
		// The file name is the URL's hash code, so a later call for the same URL finds the saved
		// file.
		final File file = new File(target.getContext().getCacheDir(), String.valueOf(url.hashCode()));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!file.exists()) {
					download(url, file);
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				// A download that fails with a non-200 status or an IOException leaves no file, so
				// decoding gives null and nothing is cached or shown.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(target.getTag(URL_TAG))) {
							show(target, bitmap);
						}
					}
				});
			}
		});
	}

	private static void show(View target, Bitmap bitmap) {
		if (target instanceof ImageView) {
			((ImageView) target).setImageBitmap(bitmap);
		} else {
			target.setBackgroundDrawable(new BitmapDrawable(target.getResources(), bitmap));
		}
	}

	/**
	 * 下载 url 到文件，失败时不留文件
	 */
	private static void download(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
