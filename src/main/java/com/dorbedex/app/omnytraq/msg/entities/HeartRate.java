/*
 * A serializable record of one heart-rate sample for a ring and a user, optionally carrying
 * beatsMissed and variance counts, with JSON conversion in both directions. When parsing, the five
 * core keys are required, while the two counts may be absent or null. toJson omits every null
 * field, so the two optional counts never appear as JSON null.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRate implements Serializable{
    private static final long serialVersionUID = 1L;
    String id;
    Long time;
    Integer heartRate;
    String ringId;
    String userId;
    Integer beatsMissed;
    Integer variance;
    public HeartRate(String id, Long time, Integer heartRate, String ringId, String userId, Integer beatsMissed, Integer variance) {
        super();
        this.id = id;
        this.time = time;
        this.heartRate = heartRate;
        this.ringId = ringId;
        this.userId = userId;
        this.beatsMissed = beatsMissed;
        this.variance = variance;
    }
    public HeartRate() {
        super();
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
    public Integer getHeartRate() {
        return heartRate;
    }
    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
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
    public Integer getVariance() {
        return variance;
    }
    public void setVariance(Integer variance) {
        this.variance = variance;
    }
    public Integer getBeatsMissed() {
        return beatsMissed;
    }
    public void setBeatsMissed(Integer beatsMissed) {
        this.beatsMissed = beatsMissed;
    }
    /**
     * Core keys are read in order, and the first missing or non-numeric one stops parsing: the
     * exception is printed and the object is returned as filled so far. isNull is true both for a
     * missing key and for an explicit JSON null, so either case leaves the count null. getInt also
     * accepts a numeric string, so "72" becomes 72.
     */
    public static HeartRate fromJSONObject(JSONObject object){
        HeartRate heartRate = new HeartRate();
        try {
            heartRate.setId(object.getString("id"));
            heartRate.setHeartRate(object.getInt("heartRate"));
            heartRate.setRingId(object.getString("ringId"));
            heartRate.setTime(object.getLong("time"));
            heartRate.setUserId(object.getString("userId"));
            // If beatsMissed is present but not a number, the exception also skips reading
            // variance.
            if(!object.isNull("beatsMissed")){
                heartRate.setBeatsMissed(object.getInt("beatsMissed"));
            }
            if(!object.isNull("variance")){
                heartRate.setVariance(object.getInt("variance"));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return heartRate;
    }
    /**
     * Null fields are left out rather than written as JSON null. Parsing the result back needs
     * heartRate set: without it, fromJSONObject stops after id and returns an object holding only
     * id.
     */
    public JSONObject toJson(){
    	JSONObject object = new JSONObject();
    	try {
			if(id!=null){
				object.put("id", id);
			}
			if(heartRate!=null){
				object.put("heartRate", heartRate);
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
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return object;
    }
}
