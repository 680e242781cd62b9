/*
 * Carries an update prompt's message, notify type and task key, with the requester that built it,
 * to update-dialog observers.
 */
package com.velbevan.ezadsystem;

public class UpdateInfo {

	final AdRequester requester;
	
	String message;
	String notifyType;
	String taskKey;

	public UpdateInfo(AdRequester requester, String message, String notifyType, String taskKey) {

		this.requester = requester;
		
		this.message = message;
		this.notifyType = notifyType;
		this.taskKey = taskKey;

	}

}
