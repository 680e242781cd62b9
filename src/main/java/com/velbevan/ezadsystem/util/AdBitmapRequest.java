package com.velbevan.ezadsystem.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.velbevan.ezadsystem.Common;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a few images on a background thread, then calls the delegate on the main thread.
 * An empty url or a failed fetch leaves null at that index.
 */
public class AdBitmapRequest {

	/** Called on the main thread once every url has been tried. */
	public interface AdBitmapRequestDelegate {
		void onResult(AdBitmapRequest req);
	}

	private final String id;
	private final String[] urls;
	private final Bitmap[] bitmaps;
	private final AdBitmapRequestDelegate delegate;
	private final Object userData;

	public AdBitmapRequest(String id, String[] urls, AdBitmapRequestDelegate delegate, Object userData) {
		this.id = id;
		// A null url array counts as empty: nothing is fetched, and the delegate is still called.
		this.urls = (urls != null) ? urls : new String[0];
		this.bitmaps = new Bitmap[this.urls.length];
		this.delegate = delegate;
		this.userData = userData;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Urls are fetched one after another, so the delegate waits for all of them in
				// turn.
				for (int i = 0; i < urls.length; i++)
					bitmaps[i] = fetch(urls[i]);
				// Without a delegate the images are fetched and then dropped.
				if (delegate == null) return;
				// Posted to the main looper, so the delegate may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.onResult(AdBitmapRequest.this);
					}
				});
			}
		}, "AdBitmapRequest-" + id).start();
	}

	private static Bitmap fetch(String url) {
		if (url == null || url.length() == 0) return null;
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			// decodeStream returns null for data that is not an image.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Common.log(e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { Common.log(e); }
			}
		}
	}

	/** The image of url i, null when it failed or was empty. */
	public Bitmap getBitmap(int i) {
		// An index out of range gives null instead of throwing.
		return (i >= 0 && i < bitmaps.length) ? bitmaps[i] : null;
	}

	public Object getUserData() {
		return userData;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
