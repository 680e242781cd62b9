package com.velbevan.ezadsystem;

import android.content.DialogInterface;

/**
 * The bye dialog has closed: requestBye may show another one.
 */
class WallByeDismissListener implements DialogInterface.OnDismissListener {

	WallByeDismissListener() {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared on every dismiss, whatever closed the bye dialog.
		EzAdSystem.pendingByeDialog = false;
	}
}
