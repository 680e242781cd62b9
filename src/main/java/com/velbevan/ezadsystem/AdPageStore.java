package com.velbevan.ezadsystem;

/**
 * Keeps the store page a reply brought and opens it through the notification handler.
 */
final class AdPageStore {
	final AdNotiHandler handler;

	AdPageStore(AdNotiHandler handler) {
		this.handler = handler;
	}

	public void save(AdPageData page) {
		// Set on the manager before launching, so getStorePageData already returns this page when
		// the store opens.
		AdManager.getInstance().setStorePage(page);
		handler.launchStore(page);
	}
}
