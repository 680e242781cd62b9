package com.velbevan.ezadsystem;

/**
 * A click on the ad's text (when dialog_enable_content_click is set) acts as the OK button.
 */
class ContentClickListener extends OkButtonListener {

	ContentClickListener(AdDialog dialog) {
		// Behaves exactly as the OK button.
		super(dialog);
	}
}
