package com.velbevan.ezadsystem;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final OptinDialog dialog;

	CancelClickListener(OptinDialog dialog) {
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
