/*
 * Dismiss listener that passes a StoreDialog's dismissal on to its result listener's onDismiss. It
 * reads the field when dismissal happens, so later setResultListener calls still take effect.
 */
package com.velbevan.ezadsystem;

import android.content.DialogInterface;

class StoreDismissListener implements DialogInterface.OnDismissListener {
	final StoreDialog dialog;

	StoreDismissListener(StoreDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (this.dialog.resultListener != null) {
			this.dialog.resultListener.onDismiss();
		}
	}
}
