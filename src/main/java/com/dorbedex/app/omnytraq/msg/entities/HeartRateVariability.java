/*
 * A serializable record of a heart-rate-variability sample for a ring and a user, converted to and
 * from org.json objects. It holds id, time, ringId and userId plus optional beatsMissed, variance
 * and numBeats counts, and carries no heart-rate value itself. Parsing and writing use the same
 * keys, and null counts are omitted on output and tolerated on input.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateVariability implements Serializable{
	private static final long serialVersionUID = 1L;
	String id;
	Long time;
	String ringId;
	String userId;
	Integer beatsMissed;
	Integer variance;
	Integer numBeats;
	/**
	 * Leaves every field null; fromJSONObject starts from this state.
	 */
	public HeartRateVariability(){

	}
	public HeartRateVariability(String id, Long time, String ringId,
			String userId, Integer beatsMissed, Integer variance,Integer numBeats) {
		super();
		this.id = id;
		this.time = time;
		this.ringId = ringId;
		this.userId = userId;
		this.beatsMissed = beatsMissed;
		this.variance = variance;
		this.numBeats = numBeats;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public Integer getBeatsMissed() {
		return beatsMissed;
	}
	public void setBeatsMissed(Integer beatsMissed) {
		this.beatsMissed = beatsMissed;
	}
	public Integer getVariance() {
		return variance;
	}
	public void setVariance(Integer variance) {
		this.variance = variance;
	}
	public Integer getNumBeats() {
		return numBeats;
	}
	public void setNumBeats(Integer numBeats) {
		this.numBeats = numBeats;
	}
	/**
	 * id, ringId, time and userId are required and read in that order; a missing one stops
	 * parsing, prints the exception and returns what was set. Each count is set only when its key
	 * exists and is not null. For example,
	 * {"id":"a","ringId":"r","time":5,"userId":"u","numBeats":60} yields null beatsMissed and
	 * variance, and numBeats 60.
	 */
	public static HeartRateVariability fromJSONObject(JSONObject object){
		HeartRateVariability hrv = new HeartRateVariability();
		try {
			hrv.setId(object.getString("id"));
			hrv.setRingId(object.getString("ringId"));
			hrv.setTime(object.getLong("time"));
			hrv.setUserId(object.getString("userId"));
			if(object.has("beatsMissed") && !object.isNull("beatsMissed")){
				hrv.setBeatsMissed(object.getInt("beatsMissed"));
			}
			if(object.has("variance") && !object.isNull("variance")){
				hrv.setVariance(object.getInt("variance"));
			}
			if(object.has("numBeats") && !object.isNull("numBeats")){
				hrv.setNumBeats(object.getInt("numBeats"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hrv;
	}

	/**
	 * Writes only non-null fields, so output with all four required fields set parses back into
	 * equal values.
	 */
	public JSONObject toJson(){
		JSONObject object = new JSONObject();
		try {
			if(id!=null){
				object.put("id", id);
			}
			if(ringId!=null){
				object.put("ringId", ringId);
			}
			if(time!=null){
				object.put("time", time);
			}
			if(userId!=null){
				object.put("userId", userId);
			}
			if(beatsMissed!=null){
				object.put("beatsMissed", beatsMissed);
			}
			if(variance!=null){
				object.put("variance", variance);
			}
			if(numBeats!=null){
				object.put("numBeats", numBeats);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
