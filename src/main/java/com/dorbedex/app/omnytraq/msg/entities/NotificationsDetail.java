/*
 * Read-only record of an id and three slots each for SMS, e-mail and phone contacts. It has only
 * getters and the default constructor, so through its own methods every field stays null; values
 * must come from outside them.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

public class NotificationsDetail implements Serializable {

	private String id;
	private String sms1;
	private String sms2;
	private String sms3;
	private String email1;
	private String email2;
	private String email3;
	private String phone1;
	private String phone2;
	private String phone3;

	public String getId() {
		return id;
	}

	public String getSms1() {
		return sms1;
	}

	public String getSms2() {
		return sms2;
	}

	public String getSms3() {
		return sms3;
	}

	public String getEmail1() {
		return email1;
	}

	public String getEmail2() {
		return email2;
	}

	public String getEmail3() {
		return email3;
	}

	public String getPhone1() {
		return phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getPhone3() {
		return phone3;
	}
}
