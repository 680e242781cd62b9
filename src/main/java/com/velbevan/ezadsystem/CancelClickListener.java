package com.velbevan.ezadsystem;

/** The opt-in dialog's Cancel: closes it without opting in. */
class CancelClickListener extends CancelButtonListener {

	CancelClickListener(OptinDialog dialog) {
		// Typed to OptinDialog so it is used only there; it adds nothing to its parent.
		super(dialog);
	}
}
