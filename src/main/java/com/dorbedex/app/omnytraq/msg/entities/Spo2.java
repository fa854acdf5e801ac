/*
 * Holds one timestamped integer reading, tied to a ring id and a user id, and converts it to and
 * from org.json objects. Reading is all-or-nothing, so any failed key gives null rather than a
 * partly filled object.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Spo2 implements Serializable {
    private static final long serialVersionUID = 1L;

   /**
    * Boxed types let each field stay null when unset, and toJson relies on that to skip keys.
    */
   String id;
    Long time;
    Integer value;
    String ringId, userId;

    public Spo2(String id, Long time, Integer value, String ringId, String userId) {
        this.id = id;
        this.time = time;
        this.value = value;
        this.ringId = ringId;
        this.userId = userId;
    }

    public Spo2() {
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

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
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
     * Keys are read in order id, value, ringId, time, userId; a missing or mistyped key gives null,
     * which the chart callers skip.
     */
    public static Spo2 fromJSONObject(JSONObject jsonObject){
        Spo2 spo2 = new Spo2();
        try {
            spo2.setId(jsonObject.getString("id"));
            spo2.setValue(jsonObject.getInt("value"));
            spo2.setRingId(jsonObject.getString("ringId"));
            spo2.setTime(jsonObject.getLong("time"));
            spo2.setUserId(jsonObject.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null discards any fields already set, so the result is either fully read
            // or null. Every caller has to null-check it before use.
            return null;
        }
        return spo2;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            // Null fields are left out rather than written as JSON null. JSON from an instance
            // with, say, a null time therefore lacks "time", and fromJSONObject returns null when
            // reading it back.
            if(id != null)
                json.put("id", id);
            if(value != null)
                json.put("value", value);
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
