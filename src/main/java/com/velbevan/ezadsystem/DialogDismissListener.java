package com.velbevan.ezadsystem;

import android.content.DialogInterface;

/**
 * Ends the dialog ad's task when the dialog closes, so the next queued ad of that key can show.
 */
class DialogDismissListener implements DialogInterface.OnDismissListener {
	final AdNotiHandler owner;
	private final AdItem item;

	DialogDismissListener(AdNotiHandler owner, AdItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			// Only queueable commands hold a task in AdTaskQueue.
			if (item.isQueueableCmd()) {
				// Runs on any dismissal, by button, back key or code, so every path ends the task.
				AdTaskQueue.instance().popTask(item.task_key);
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}
}
