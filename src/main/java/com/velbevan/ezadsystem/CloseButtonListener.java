package com.velbevan.ezadsystem;

import android.os.Handler;

/**
 * The store's close button: in the store dialog it sends the dialog's dismiss handler an empty
 * message; on the store screen it finishes the activity.
 */
class CloseButtonListener implements StoreButtonItem.OnClickListener {
	private final Handler handler;
	private final AdActivity activity;

	CloseButtonListener(Handler handler) {
		this.handler = handler;
		// Exactly one of handler and activity is set; with both null the click does nothing.
		this.activity = null;
	}

	CloseButtonListener(AdActivity activity) {
		this.handler = null;
		this.activity = activity;
	}

	@Override
	public void onClick() {
		try {
			if (handler != null) {
				// Message what is 0; the dialog's handler closes on it.
				handler.sendEmptyMessage(0);
			} else if (activity != null) {
				activity.finish();
			}
		} catch (Exception ignore) {
			// ignore
		}
	}
}
