package com.velbevan.ezadsystem;

import android.content.Context;
import android.widget.TextView;

/**
 * Title and text of the dialog ad; it keeps the dialog it belongs to.
 */
class DialogTextView extends TextView {
	/**
	 * Set once at construction and never changed.
	 */
	final AdDialog owner;

	DialogTextView(AdDialog owner, Context context) {
		super(context);
		this.owner = owner;
	}
}
