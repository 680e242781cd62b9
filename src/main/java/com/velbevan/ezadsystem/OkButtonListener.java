package com.velbevan.ezadsystem;

import android.view.View;

/**
 * Closes the dialog first, then hands the click to the dialog's OK action, if one is set.
 */
class OkButtonListener implements View.OnClickListener {
	final AdDialog dialog;

	OkButtonListener(AdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			// The dialog is dismissed first, so the OK action runs with it gone; a failed dismiss
			// still lets the action run.
			dialog.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}

		try {
			if (dialog.listener != null) {
				dialog.listener.onClick(v);
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
