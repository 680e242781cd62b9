package com.velbevan.ezadsystem;

import android.graphics.Bitmap;

import com.velbevan.ezadsystem.util.AdAsyncDownloader;

// image download delegate
class DownloadListener implements AdAsyncDownloader.DownloadDelegate {

	final AdNotiHandler owner;

	DownloadListener(AdNotiHandler parent) {
		owner = parent;
	}

	/** The downloaded image goes into the notification's image view (null on failure). */
	@Override
	public void onDownloaded(AdAsyncDownloader downloader, Bitmap image) {
		// The downloader must carry the AdItem as its user data, or this cast throws; the last two
		// arguments are null.
		owner.sendNoti((AdItem) downloader.getUserData(), image, null, null);
	}
}
