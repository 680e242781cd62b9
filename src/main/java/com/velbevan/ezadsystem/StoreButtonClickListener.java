/*
 * Click listener that forwards a button click to its StoreButtonItem's listener. Any exception is
 * ignored, including one from a null listener.
 */
package com.velbevan.ezadsystem;

import android.view.View;

class StoreButtonClickListener implements View.OnClickListener {
	private final StoreButtonItem item;

	StoreButtonClickListener(StoreButtonItem item) {
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		try {
			this.item.listener.onClick();
		} catch (Exception ignore) {
			// ignore
		}
	}
}
