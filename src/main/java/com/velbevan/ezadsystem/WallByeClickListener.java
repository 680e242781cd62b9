package com.velbevan.ezadsystem;

import android.app.Activity;

/**
 * The bye dialog's exit button: closes the window and finishes the activity (leaves the app).
 */
class WallByeClickListener implements StoreButtonItem.OnClickListener {
	final StoreWindow window;
	private final Activity activity;

	WallByeClickListener(StoreWindow window, Activity activity) {
		this.window = window;
		this.activity = activity;
	}

	@Override
	public void onClick() {
		try {
			window.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}

		try {
			// Separate try: the activity is finished even when closing the window fails.
			activity.finish();
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
