/*
 * Holds an e-mail's recipient, subject and body, fixed at construction, and turns them into a JSON
 * object with the keys to, subject and body.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Email implements Serializable {

	private String to;
	private String subject;
	private String body;

	public Email(String to, String subject, String body) {
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	/**
	 * A null field leaves its key out, since putting null into a JSONObject removes the key.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("to", to);
			object.put("subject", subject);
			object.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
