package com.velbevan.ezadsystem;

/**
 * The bye dialog's close button: closes the window and stays in the app.
 */
class WallCloseClickListener extends StoreCloseClickListener {

	/**
	 * Same as StoreCloseClickListener: only the window closes, and the activity stays.
	 */
	WallCloseClickListener(StoreWindow window) {
		super(window);
	}
}
