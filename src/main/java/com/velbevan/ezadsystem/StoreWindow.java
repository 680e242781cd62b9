/*
 * Wraps a StoreDialog created in the constructor and forwards each call to it. Callers set
 * buttons, listeners and cancelability, then show the dialog or request content by command.
 * requestBye and requestWall pass AdRequester's CMD_BYE and CMD_EZ_WALL to requestStore, while
 * requestStore() uses the dialog's no-argument form.
 */
package com.velbevan.ezadsystem;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class StoreWindow {
	
	StoreDialog dialog;
	
	public StoreWindow(Context ctx) {
		dialog = new StoreDialog(ctx);
	}
	
	public void dismiss() {
		dialog.dismiss(); 
	}
	
	public void request(String cmd) {
		dialog.requestStore(cmd); 
	}
	
	public void requestBye() {
		dialog.requestStore(AdRequester.CMD_BYE); 
	}
	
	public void requestStore() {
		dialog.requestStore(); 
	}
	
	public void requestWall() {
		dialog.requestStore(AdRequester.CMD_EZ_WALL); 
	}
	
	public void setButtons(ArrayList<StoreButtonItem> add_buttons) {
		dialog.setButtons(add_buttons); 
	}
	
	public void setButtons(StoreButtonItem[] add_buttons) {
		ArrayList<StoreButtonItem> al = new ArrayList<StoreButtonItem>();
		// Copies the array into a new list, keeping its order; a null array throws
		// NullPointerException here.
		for(int k = 0; k < add_buttons.length; k++) {
			al.add(add_buttons[k]);
		}
		dialog.setButtons(al); 
	}
	
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable); 
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener); 
	}
	
	public void setOnResultListener(OnStoreResultListener listener) {
		dialog.setResultListener(listener); 
	}
	
	public void show() {
		dialog.show();
	}
}
