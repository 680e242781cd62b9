/*
 * Handler that dismisses its StoreDialog on every message it receives, whatever the message holds.
 */
package com.velbevan.ezadsystem;

import android.os.Handler;
import android.os.Message;

class DismissHandler extends Handler {
	final StoreDialog dialog;

	DismissHandler(StoreDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		dialog.dismiss();
	}
}
