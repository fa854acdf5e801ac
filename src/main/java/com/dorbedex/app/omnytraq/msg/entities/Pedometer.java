/*
 * Holds one timestamped step count, tied to a ring id and a user id, and converts it to and from
 * org.json objects. fromJSONObject reads all five keys with the strict getters, while toJson
 * writes only the fields that are set. An instance with a null field therefore loses that key in
 * JSON, and reading it back stops at the gap.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Pedometer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields are boxed, so an unset value stays null, and toJson checks that null to decide which
     * keys to write.
     */
    String id;
    Long time;
    Integer steps;
    String ringId, userId;

    public Pedometer() {
    }

    public Pedometer(String id, Long time, Integer steps, String ringId, String userId) {
        this.id = id;
        this.time = time;
        this.steps = steps;
        this.ringId = ringId;
        this.userId = userId;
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

    public Integer getSteps() {
        return steps;
    }

    public void setSteps(Integer steps) {
        this.steps = steps;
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

    public static Pedometer fromJSONObject(JSONObject jsonObject){
        Pedometer pedometer = new Pedometer();
        try {
            pedometer.setId(jsonObject.getString("id"));
            pedometer.setSteps(jsonObject.getInt("steps"));
            pedometer.setRingId(jsonObject.getString("ringId"));
            pedometer.setTime(jsonObject.getLong("time"));
            pedometer.setUserId(jsonObject.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pedometer;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            if(id != null)
                json.put("id", id);
            if(steps != null)
                json.put("steps", steps);
            if(ringId != null)
                json.put("ringId", ringId);
            if(time != null)
                json.put("time", time);
            if(userId != null)
                json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
