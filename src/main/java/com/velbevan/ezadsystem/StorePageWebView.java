package com.velbevan.ezadsystem;

import android.content.Context;

/**
 * The web view of the store dialog and store screen; it keeps the page it shows.
 */
class StorePageWebView extends AdWebView {
	/**
	 * Null until set by the second constructor or setPageData.
	 */
	AdPageData pageData = null;

	StorePageWebView(Context context) {
		super(context);
	}

	StorePageWebView(Context context, AdPageData pageData) {
		super(context);
		this.pageData = pageData;
	}

	void setPageData(AdPageData pageData) {
		this.pageData = pageData;
	}
}
