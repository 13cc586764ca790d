/*
 * Loads images by URL with a soft-reference memory cache. A cached drawable is returned at once
 * and no callback follows. Otherwise the method returns null and a new thread downloads the image,
 * then posts the result to the main thread, where it is cached and passed to the callback.
 */
package com.velvalia.net.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步图片加载：内存中已有的图片立即返回；否则返回 null，在后台线程下载，
 * 下载完后在主线程回调（失败时回调 null）。
 */
public class AsyncImageLoader {
	/**
	 * Soft references let the system reclaim images under memory pressure. A cleared entry counts
	 * as a miss and is downloaded again.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		new Thread() {
			@Override
			public void run() {
				Drawable d = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					d = Drawable.createFromStream(in, "src");
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable drawable = d;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (drawable != null) {
							// Html.ImageGetter 直接使用返回的图片，需要边界
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						}
						// This also runs on failure, with a null drawable, so callers must check
						// for null.
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		// Null tells the caller that the image, if any, arrives later through the callback.
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
