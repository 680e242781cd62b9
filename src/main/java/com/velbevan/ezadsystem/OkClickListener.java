package com.velbevan.ezadsystem;

import android.content.Context;
import android.view.View;

/**
 * The opt-in dialog's OK: marks the choice before the dismiss, since the dismiss listener reads
 * it, then sends adok through the manager.
 */
class OkClickListener implements View.OnClickListener {
	final OptinDialog dialog;

	/**
	 * The context is not kept: the manager sends with its own.
	 */
	OkClickListener(OptinDialog dialog, Context context) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Set even when the send below fails, since the choice counts as made.
		dialog.optIn = true;

		try {
			AdManager.getInstance().sendOptin();
		} catch (Exception e) {
			Common.log(e);
		}

		// This has its own try, so a failed send still closes the dialog.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
