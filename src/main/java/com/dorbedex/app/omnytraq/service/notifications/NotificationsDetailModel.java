/*
 * Passes calls through to a NotificationsDetailStore. Each of the four operations forwards its
 * argument unchanged and returns whatever the store returns, so the store alone decides what is
 * read or persisted.
 */
package com.dorbedex.app.omnytraq.service.notifications;

import android.content.Context;

import com.dorbedex.app.omnytraq.msg.entities.NotificationsDetail;

import java.util.Map;

public class NotificationsDetailModel {
	private NotificationsDetailStore store;
	
	/**
	 * Each model gets its own store, and so its own database helper.
	 */
	public NotificationsDetailModel(Context context) {
		this.store = new NotificationsDetailStore(context);
	}
	
	public NotificationsDetail get(Map<String, String> params) {
		return store.get(params);
	}
	
	public NotificationsDetail post(NotificationsDetail notificationsDetail) {
		return store.post(notificationsDetail);
	}

	public NotificationsDetail put(NotificationsDetail notificationsDetail) {
		return store.put(notificationsDetail);
	}
	
	public NotificationsDetail delete(String notificationsDetailId) {
		return store.delete(notificationsDetailId);
	}

}
