package com.velbevan.ezadsystem;

import android.os.Handler;
import android.os.Message;

/**
 * The store screen's dismiss handler: any message (the page asked to close) finishes the
 * activity.
 */
class StoreCloseListener extends Handler {
	final AdActivity activity;

	StoreCloseListener(AdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// The message's contents are never read; every message finishes the activity.
		activity.finish();
	}
}
