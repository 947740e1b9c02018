/*
 * Loads remote images into views. display first checks an LRU memory cache; on a miss it shows an
 * optional placeholder and starts a LoadTask, which downloads the bytes over HTTP, decodes them
 * off the main thread and caches the bitmap. A weak map from each view to its latest requested
 * address is the shared state that lets a finished task tell whether its view still wants that
 * image. The nested cache, downloader and displayer are the concrete classes behind the three
 * interface fields, and setBitmap is the one place that writes an image into a view.
 */
package com.cyderix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.cyderix.common.bitmap.core.BitmapDisplayConfig;
import com.cyderix.common.bitmap.core.IMemoryCache;
import com.cyderix.common.bitmap.display.Displayer;
import com.cyderix.common.bitmap.download.Downloader;
import com.cyderix.common.core.AsyncTask;
import com.cyderix.common.utils.TcConstant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * 网络图片加载 内存缓存 + 后台下载
 * 
 * <p>
 * display 在主线程调用. 图片下载完成时, 只有控件仍然要显示这个地址时才显示 (列表行会复用控件).
 * ImageView 用 setImageBitmap, 其它控件设为背景.
 */
public class MarsBitmap {

	private static final String TAG = "MarsBitmap";

	/**
	 * Shared instance, read and replaced only inside the synchronized create.
	 */
	private static MarsBitmap mInstance;

	/**
	 * Holds the application context taken in create; setBitmap uses it only for its resources.
	 */
	private final Context mContext;

	private final IMemoryCache mMemoryCache;

	private final Downloader mDownloader;

	private final Displayer mDisplayer;

	/**
	 * 每个控件当前要显示的地址 只在主线程读写
	 */
	private final WeakHashMap<View, String> mViewUrls = new WeakHashMap<View, String>();

	private MarsBitmap(Context context) {
		mContext = context;
		mMemoryCache = new LruMemoryCache();
		mDownloader = new HttpDownloader();
		mDisplayer = new SimpleDisplayer();
	}

	public static synchronized MarsBitmap create(Context ctx) {
		// 每个进程一个实例 (Application 换了就重建)
		if (mInstance == null || mInstance.mContext != ctx.getApplicationContext()) {
			mInstance = new MarsBitmap(ctx.getApplicationContext());
		}
		return mInstance;
	}

	public void display(View view, String uri) {
		display(view, uri, null, null);
	}

	public void display(View view, String uri, Bitmap loadingBitmap) {
		display(view, uri, loadingBitmap, null);
	}

	public void display(View view, String uri, Bitmap loadingBitmap, Bitmap loadFailBitmap) {
		if (view == null) {
			return;
		}
		// A fresh config per call carries this call's failure image into its task, because the
		// task may finish after later display calls.
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadFailBitmap(loadFailBitmap);

		// The address is recorded first so that the latest request wins: an older task for the
		// same view will find a different address in onPostExecute and do nothing.
		mViewUrls.put(view, uri);
		// A null address skips the cache. It still shows the placeholder, and then the failure
		// image if one was given.
		Bitmap cached = uri == null ? null : mMemoryCache.get(uri);
		if (cached != null) {
			mDisplayer.loadCompletedisplay(view, cached, config);
			return;
		}
		if (loadingBitmap != null) {
			setBitmap(view, loadingBitmap);
		}
		if (uri == null) {
			mDisplayer.loadFailDisplay(view, loadFailBitmap);
			return;
		}
		// Every cache miss starts its own task, so two requests for the same address download it
		// twice.
		new LoadTask(view, uri, config).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

		private final View view;
		private final String uri;
		private final BitmapDisplayConfig config;

		LoadTask(View view, String uri, BitmapDisplayConfig config) {
			this.view = view;
			this.uri = uri;
			this.config = config;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// download returns null on any failure, which flows through as a null result and takes
			// the failure path.
			byte[] data = mDownloader.download(uri);
			if (data == null) {
				return null;
			}
			// Bytes that cannot be decoded give null from BitmapFactory and are never cached.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				mMemoryCache.put(uri, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 控件已经换了地址 (列表复用) 就不再显示
			if (!uri.equals(mViewUrls.get(view))) {
				return;
			}
			if (bitmap != null) {
				mDisplayer.loadCompletedisplay(view, bitmap, config);
			} else {
				mDisplayer.loadFailDisplay(view, config.getLoadFailBitmap());
			}
		}
	}

	private void setBitmap(View view, Bitmap bitmap) {
		// An ImageView gets the bitmap as its image; any other view gets it as a background
		// drawable built with the application's resources.
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
		}
	}

	/**
	 * 按字节数限制大小的内存缓存 用可用内存的 1/8
	 */
	private static class LruMemoryCache implements IMemoryCache {

		private final LruCache<String, Bitmap> mCache;

		LruMemoryCache() {
			// The budget is one eighth of the VM heap limit in bytes, clamped to the int range;
			// for example, a 256 MB limit gives a 32 MB cache.
			int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Each entry weighs its pixel bytes (row bytes × height), with a floor of 1,
					// so maxSize acts as a byte budget.
					return Math.max(1, value.getRowBytes() * value.getHeight());
				}
			};
		}

		@Override
		public void put(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}

		@Override
		public Bitmap get(String url) {
			return mCache.get(url);
		}

		@Override
		public void remove(String url) {
			mCache.remove(url);
		}

		@Override
		public void evictAll() {
			mCache.evictAll();
		}
	}

	private static class HttpDownloader implements Downloader {

		@Override
		public byte[] download(String urlString) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(urlString).openConnection();
				// The connection gets 15 seconds to connect and 30 seconds between reads.
				conn.setConnectTimeout(15 * 1000);
				conn.setReadTimeout(30 * 1000);
				// Only 2xx statuses are read; for example, 304 / 100 is 3, so the method returns
				// null.
				if (conn.getResponseCode() / 100 != 2) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					return bos.toByteArray();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				if (TcConstant.DEBUG) {
					Log.e(TAG, "download " + urlString + " failed: " + e);
				}
				return null;
			} finally {
				// disconnect runs on every path, including the early return for a non-2xx status.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	private class SimpleDisplayer implements Displayer {

		@Override
		public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
			setBitmap(imageView, bitmap);
		}

		@Override
		public void loadFailDisplay(View imageView, Bitmap bitmap) {
			// Without a failure image, the view keeps whatever it was already showing, such as the
			// placeholder.
			if (bitmap != null) {
				setBitmap(imageView, bitmap);
			}
		}
	}
}
