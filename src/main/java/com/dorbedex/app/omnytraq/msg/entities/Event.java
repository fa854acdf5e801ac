/*
 * A mutable holder for one alert event: its name, the ring it came from, a severity, alarm and
 * cleared flags, a repeat count spanning firstEventTime to lastEventTime, a description and a list
 * of name/value parameters. It holds no logic, and callers set every field.
 */
package com.dorbedex.app.omnytraq.msg.entities;

import com.dorbedex.app.omnytraq.Severity;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Event implements Serializable {

	private UUID id;
	private String eventName;
	private String ringId;
	private Severity severity;
	/**
	 * Boxed, so null (never set) is distinct from false; unboxing a null getAlarm result into a
	 * boolean throws.
	 */
	private Boolean alarm;
	/**
	 * Starts at 0 on a new Event until set.
	 */
	private int count;
	private String description;
	private long firstEventTime;
	private long lastEventTime;
	private Boolean cleared;
	/**
	 * setEventParams keeps the list it is given, so later changes to that list show through
	 * getEventParams.
	 */
	private List<EventParam> eventParams;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getRingId() {
		return ringId;
	}

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public Boolean getAlarm() {
		return alarm;
	}

	public void setAlarm(Boolean alarm) {
		this.alarm = alarm;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getFirstEventTime() {
		return firstEventTime;
	}

	public void setFirstEventTime(long firstEventTime) {
		this.firstEventTime = firstEventTime;
	}

	public long getLastEventTime() {
		return lastEventTime;
	}

	public void setLastEventTime(long lastEventTime) {
		this.lastEventTime = lastEventTime;
	}

	public Boolean getCleared() {
		return cleared;
	}

	public void setCleared(Boolean cleared) {
		this.cleared = cleared;
	}

	public List<EventParam> getEventParams() {
		return eventParams;
	}

	public void setEventParams(List<EventParam> eventParams) {
		this.eventParams = eventParams;
	}
}
