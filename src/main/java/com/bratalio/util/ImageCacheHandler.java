/*
 * Puts an image from ImageCache into an ImageView, downloading it on a new thread when it is not
 * cached. On a cache hit the bytes are decoded at once on the caller's thread. On a miss, the
 * thread reads the whole URL into memory, stores the bytes in the cache, then posts decoding and
 * display to the main looper. Download failures are swallowed, so the view keeps whatever it
 * showed before.
 */
package com.bratalio.util;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 캐시에 있는 이미지는 바로, 없으면 받아서 캐시에 담고 보여준다
 */
public class ImageCacheHandler {

	private ImageCache imageCache;

	public ImageCacheHandler(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void setImageBitmap(final String url, final ImageView view) {
		// A hit sets the bitmap synchronously, so callers must be on the UI thread.
		byte[] data = imageCache.get(url);
		if (data != null) {
			view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			return;
		}
		// Two calls for the same uncached URL each start a download; both store into the cache,
		// and the later put wins.
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					in.close();
					final byte[] bytes = out.toByteArray();
					imageCache.put(url, bytes);
					// The view may only be changed on the main thread, so display is posted to the
					// main looper's handler.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
