/*
 * A serializable value object for one body-temperature reading, tied to a ring, a user and a time,
 * with conversion from and to org.json objects. fromJSONObject reads the same keys that toJson
 * writes, so a reading with every field set survives a round trip unchanged.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyTemperature implements Serializable{
    private static final long serialVersionUID = 1L;
    String id;
    Long time;
    Double temperature;
    String ringId;
    String userId;
    public BodyTemperature(String id, Long time, Double temperature, String ringId, String userId) {
        super();
        this.id = id;
        this.time = time;
        this.temperature = temperature;
        this.ringId = ringId;
        this.userId = userId;
    }
    public BodyTemperature() {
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
    public Double getTemperature() {
        return temperature;
    }
    public void setTemperature(Double temperature) {
        this.temperature = temperature;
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
    /**
     * All five keys are required and are read in the order id, temperature, ringId, time, userId.
     * At the first missing or mistyped key the JSONException is printed and the partly filled
     * object is returned. For example, if ringId is absent, only id and temperature are set.
     */
    public static BodyTemperature fromJSONObject(JSONObject object){
        BodyTemperature temperature = new BodyTemperature();
        try {
            temperature.setId(object.getString("id"));
            temperature.setTemperature(object.getDouble("temperature"));
            temperature.setRingId(object.getString("ringId"));
            temperature.setTime(object.getLong("time"));
            temperature.setUserId(object.getString("userId"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        return temperature;
    }
    /**
     * Writes only non-null fields, so an object from the no-argument constructor yields {}. put
     * rejects a NaN or infinite temperature with a JSONException, which is printed while the
     * object built so far is returned.
     */
    public JSONObject toJson(){
    	JSONObject object = new JSONObject();
    	try {
			if(id!=null){
				object.put("id", id);
			}
			if(temperature!=null){
				object.put("temperature", temperature);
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
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return object;
    }
    
    
}
