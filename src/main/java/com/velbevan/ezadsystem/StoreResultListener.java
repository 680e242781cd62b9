package com.velbevan.ezadsystem;

import android.app.Activity;

/**
 * Shows the store window once its reply has arrived; a failed reply shows nothing.
 */
class StoreResultListener implements OnStoreResultListener {
	final StoreWindow window;
	private final Activity activity;

	StoreResultListener(StoreWindow window, Activity activity) {
		this.window = window;
		this.activity = activity;
	}

	@Override
	public void onSuccess() {
		try {
			// A window cannot be added for an activity that is going away.
			if (!activity.isFinishing()) {
				window.show();
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}

	/**
	 * Empty: with no reply the window is simply never shown, so there is nothing to undo.
	 */
	@Override
	public void onFail() {
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onBackPressed() {
	}
}
