package com.velbevan.ezadsystem;

import android.view.View;

class CancelButtonListener implements View.OnClickListener {
	final AdDialog dialog;

	CancelButtonListener(AdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
