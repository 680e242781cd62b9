/*
 * A button action that closes its StoreWindow and logs any failure of the dismiss instead of
 * throwing it.
 */
package com.velbevan.ezadsystem;

class StoreCloseClickListener implements StoreButtonItem.OnClickListener {
	final StoreWindow window;

	StoreCloseClickListener(StoreWindow window) {
		this.window = window;
	}

	@Override
	public void onClick() {
		try {
			window.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
