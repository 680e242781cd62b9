package com.velbevan.ezadsystem;

/**
 * One button of the store or bye dialog (see {@link StoreWindow#setButtons(StoreButtonItem[])}).
 */
public class StoreButtonItem {
	/**
	 * Both fields are final, so a button's title and action never change after construction.
	 */
	public final String title;
	public final OnClickListener listener;

	public StoreButtonItem(String title, OnClickListener listener) {
		this.title = title;
		this.listener = listener;
	}

	/**
	 * Called when the button is clicked.
	 */
	public interface OnClickListener {
		void onClick();
	}
}
