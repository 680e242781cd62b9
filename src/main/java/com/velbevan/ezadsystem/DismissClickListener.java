/*
 * Click listener that sends an empty message (what 0) to its Handler and ignores any exception the
 * send throws.
 */
package com.velbevan.ezadsystem;

import android.os.Handler;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	private final Handler handler;

	DismissClickListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(View v) {
		try {
			handler.sendEmptyMessage(0);
		} catch (Exception ignore) {
			// ignore
		}
	}
}
