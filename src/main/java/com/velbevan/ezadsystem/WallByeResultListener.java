package com.velbevan.ezadsystem;

import android.app.Activity;

/**
 * Shows the bye dialog once its reply has arrived. A dialog that never shows is never dismissed,
 * so whenever it is not shown the pending flag (which WallByeDismissListener clears otherwise) is
 * cleared here; on a failed reply the app is left at once when finishAfterExit.
 */
class WallByeResultListener implements OnStoreResultListener {
	final StoreWindow window;
	private final Activity activity;
	private final boolean finishAfterExit;

	WallByeResultListener(StoreWindow window, Activity activity, boolean finishAfterExit) {
		this.window = window;
		this.activity = activity;
		this.finishAfterExit = finishAfterExit;
	}

	@Override
	public void onSuccess() {
		try {
			if (!activity.isFinishing()) {
				window.show();
				// Returns before the reset: the shown dialog's dismiss listener clears the flag
				// later.
				return;
			}
		} catch (Exception e) {
			Common.log(e);
		}
		// Reached when the activity is finishing or show threw.
		EzAdSystem.pendingByeDialog = false;
	}

	@Override
	public void onFail() {
		EzAdSystem.pendingByeDialog = false;

		// Without finishAfterExit, a failed reply only clears the flag and the app stays.
		if (finishAfterExit) {
			try {
				activity.finish();
			} catch (Exception e) {
				Common.log(e);
			}
		}
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onBackPressed() {
	}
}
