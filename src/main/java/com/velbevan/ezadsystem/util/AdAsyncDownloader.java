package com.velbevan.ezadsystem.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Downloads one image and hands it to the listener on the main thread (null on failure).
 */
public class AdAsyncDownloader {

	/** image is null when the download failed. */
	public interface DownloadDelegate {
		void onDownloaded(AdAsyncDownloader downloader, Bitmap image);
	}

	private final String id;
	private final String url;
	private final DownloadDelegate listener;
	private final Object userData;

	/**
	 * ctx is not kept, since the download needs no context.
	 */
	public AdAsyncDownloader(String id, Context ctx, String url, DownloadDelegate listener, Object userData) {
		this.id = id;
		this.url = url;
		this.listener = listener;
		this.userData = userData;
	}

	public void start() {
		// There is one url, so the result sits at index 0. The request gets null user data because
		// the downloader keeps its own.
		new AdBitmapRequest(id, new String[] { url }, new AdBitmapRequest.AdBitmapRequestDelegate() {
			@Override
			public void onResult(AdBitmapRequest req) {
				// Without a listener the image is fetched and then dropped.
				if (listener != null)
					listener.onDownloaded(AdAsyncDownloader.this, req.getBitmap(0));
			}
		}, null).start();
	}

	public Object getUserData() {
		return userData;
	}
}
