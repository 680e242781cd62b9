package com.velbevan.ezadsystem;

import android.content.DialogInterface;

/**
 * The bye dialog has closed: requestBye may show another one.
 */
class WallDismissListener2 implements DialogInterface.OnDismissListener {

	WallDismissListener2() {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		EzAdSystem.pendingByeDialog = false;
	}
}
