/*
 * Callbacks for store results: success, failure, dismissal and back press.
 */
package com.velbevan.ezadsystem;

public interface OnStoreResultListener {
	public void onSuccess();
	public void onFail();
	public void onDismiss();
	public void onBackPressed();
}
