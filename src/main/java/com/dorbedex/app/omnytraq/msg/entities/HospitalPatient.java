/*
 * Collects a hospital patient's record through setters only and exposes it solely as a JSON object
 * whose nine keys match the field names.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalPatient implements Serializable {

	private String id;
	private String uuid;
	private String name;
	private String gender;
	/**
	 * Age and time are boxed, so an unset value stays null rather than 0.
	 */
	private Integer age;
	private String phone;
	private String emailId;
	private Long time;
	private String tenantId;

	public void setId(String id) {
		this.id = id;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Fields still null are left out of the object, because putting null removes the key; a
	 * patient with only a name set yields an object holding just that key.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("uuid", uuid);
			object.put("name", name);
			object.put("gender", gender);
			object.put("age", age);
			object.put("phone", phone);
			object.put("emailId", emailId);
			object.put("time", time);
			object.put("tenantId", tenantId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
