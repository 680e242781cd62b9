package com.velbevan.ezadsystem;

import java.io.Serializable;

/**
 * One item of a store page: the package it offers (pid) and the url pinged when it is installed.
 */
final class StoreSubItem implements Serializable {
	/**
	 * Fixed, so stored instances still deserialize after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 3815202733147291584L;

	public String sid = "";
	public String pid = "";
	public String install_url = "";
	public long reg_date = 0;
}
