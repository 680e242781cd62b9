package com.velbevan.ezadsystem;

import android.view.View;

import com.velbevan.ezadsystem.util.AdUtil;

/**
 * The dialog ad's OK action: opens the advertised app (launchItem fires the click and open
 * trackers); when the app cannot be opened, its click url goes to the browser instead.
 */
class DialogResultListener implements View.OnClickListener {
	final AdNotiHandler owner;
	private final AdItem item;

	DialogResultListener(AdNotiHandler owner, AdItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// launched stays false when launchItem throws as well, so a missing activity also falls
		// through to the browser below.
		boolean launched = false;

		try {
			launched = AdNotiHandler.launchItem(owner.context, item);
		} catch (Exception e) {
			// Activity not found: fall back to the click url.
			Common.log(e);
		}

		// Only one of the two runs: the browser is never opened after a successful launch.
		if (!launched) {
			try {
				AdUtil.openNativeBrowser(owner.context, AdItem.updateURLParam(item.click_url));
			} catch (Exception e) {
				Common.log(e);
			}
		}
	}
}
