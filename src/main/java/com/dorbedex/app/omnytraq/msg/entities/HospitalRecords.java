/*
 * A serializable record for one patient, tenant, ring and time, holding two nullable heart-rate
 * readings (hr fields) and two nullable SpO2 readings (spo2 fields), with JSON conversion in both
 * directions. The identifying fields are required when parsing, while each reading may be missing
 * or null. toJson omits any null field.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or changing
 * fields alters it and prevents older serialized instances from loading.
 */
public class HospitalRecords implements Serializable {

	private String id;
	private String patientId;
	private String tenantId;
	private Long time;
	private String ringId;
	private Integer hrDorbedex;
	private Integer hrManual;
	private Integer spo2Dorbedex;
	private Integer spo2Manual;

	public HospitalRecords() {
	}

	public HospitalRecords(String id, String patientId, String tenantId,
			Long time, String ringId, Integer hrDorbedex, Integer hrManual,
			Integer spo2Dorbedex, Integer spo2Manual) {
		super();
		this.id = id;
		this.patientId = patientId;
		this.tenantId = tenantId;
		this.time = time;
		this.ringId = ringId;
		this.hrDorbedex = hrDorbedex;
		this.hrManual = hrManual;
		this.spo2Dorbedex = spo2Dorbedex;
		this.spo2Manual = spo2Manual;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getRingId() {
		return ringId;
	}

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}

	public Integer getHrDorbedex() {
		return hrDorbedex;
	}

	public void setHrDorbedex(Integer hrDorbedex) {
		this.hrDorbedex = hrDorbedex;
	}

	public Integer getHrManual() {
		return hrManual;
	}

	public void setHrManual(Integer hrManual) {
		this.hrManual = hrManual;
	}

	public Integer getSpo2Dorbedex() {
		return spo2Dorbedex;
	}

	public void setSpo2Dorbedex(Integer spo2Dorbedex) {
		this.spo2Dorbedex = spo2Dorbedex;
	}

	public Integer getSpo2Manual() {
		return spo2Manual;
	}

	public void setSpo2Manual(Integer spo2Manual) {
		this.spo2Manual = spo2Manual;
	}

	/**
	 * Reads id, patientId, tenantId, ringId and time as required fields, in that order. A missing
	 * tenantId, for example, prints the exception and leaves ringId, time and all four readings
	 * null. Each reading becomes null when its key is absent or JSON null. getInt truncates
	 * decimals, so 97.6 is stored as 97.
	 */
	public static HospitalRecords fromJSONObject(JSONObject object) {
		HospitalRecords hospitalRecords = new HospitalRecords();
		try {
			hospitalRecords.setId(object.getString("id"));
			hospitalRecords.setPatientId(object.getString("patientId"));
			hospitalRecords.setTenantId(object.getString("tenantId"));
			hospitalRecords.setRingId(object.getString("ringId"));
			hospitalRecords.setTime(object.getLong("time"));
			hospitalRecords.setHrDorbedex(object.isNull("hrDorbedex") ? null : object.getInt("hrDorbedex"));
			hospitalRecords.setHrManual(object.isNull("hrManual") ? null : object.getInt("hrManual"));
			hospitalRecords.setSpo2Dorbedex(object.isNull("spo2Dorbedex") ? null : object.getInt("spo2Dorbedex"));
			hospitalRecords.setSpo2Manual(object.isNull("spo2Manual") ? null : object.getInt("spo2Manual"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hospitalRecords;
	}

	/**
	 * Null fields are omitted, so the output parses back through fromJSONObject as long as the
	 * five identifying fields are set.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			if (id != null) {
				object.put("id", id);
			}
			if (patientId != null) {
				object.put("patientId", patientId);
			}
			if (tenantId != null) {
				object.put("tenantId", tenantId);
			}
			if (ringId != null) {
				object.put("ringId", ringId);
			}
			if (time != null) {
				object.put("time", time);
			}
			if (hrDorbedex != null) {
				object.put("hrDorbedex", hrDorbedex);
			}
			if (hrManual != null) {
				object.put("hrManual", hrManual);
			}
			if (spo2Dorbedex != null) {
				object.put("spo2Dorbedex", spo2Dorbedex);
			}
			if (spo2Manual != null) {
				object.put("spo2Manual", spo2Manual);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
