/*
 * A phone number and message fixed at construction, turned into JSON with the keys phoneNumber and
 * message.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage implements Serializable {

	private String phoneNumber;
	private String message;

	public TextMessage(String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.message = message;
	}

	/**
	 * A null field leaves its key out of the object.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("phoneNumber", phoneNumber);
			object.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
