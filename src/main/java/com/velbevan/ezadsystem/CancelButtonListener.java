package com.velbevan.ezadsystem;

import android.app.Dialog;
import android.view.View;

/** Closes the dialog: the Cancel button of the dialog ad and, through CancelClickListener, of the opt-in. */
class CancelButtonListener implements View.OnClickListener {
	final Dialog dialog;

	CancelButtonListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			// A failed dismiss is logged, so the click never throws.
			dialog.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
