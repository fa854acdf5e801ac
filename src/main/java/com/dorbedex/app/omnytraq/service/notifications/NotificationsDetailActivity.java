/*
 * Shows three notification channels, each as a checkbox that shows or hides three text fields
 * beneath it. onCreate inflates the layout, creates the session manager and the model, and wires
 * each checkbox click to its own handler, so the handlers depend on that setup having run. Only
 * the SMS handler goes beyond the view. When the dispatcher reports the cloud connection as down,
 * it reads the stored user id and asks the model for the notification detail with it, without
 * keeping the returned value.
 */
package com.dorbedex.app.omnytraq.service.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorbedex.app.omnytraq.CloudDispatcher;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.login.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class NotificationsDetailActivity extends Activity{
	
	private static final String TAG = "Omnytraq.NotificationsDetailActivity";
	
	/**
	 * Created in onCreate over the application context; handleSMS relies on it being set before
	 * any tap.
	 */
	private NotificationsDetailModel notificationsDetailModel;
	private CheckBox smsCheckBox;
	private CheckBox emailCheckBox;
	private CheckBox callCheckBox;
	/**
	 * The nine text fields stay null until their checkbox is first tapped, because only the
	 * handlers look them up.
	 */
	private EditText sms1;
	private EditText sms2;
	private EditText sms3;
	private EditText email1;
	private EditText email2;
	private EditText email3;
	private EditText call1;
	private EditText call2;
	private EditText call3;
	private SessionManager manager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notifications_detail_activity);
		
		manager = new SessionManager();
		notificationsDetailModel = new NotificationsDetailModel(getApplicationContext());
		
		smsCheckBox = (CheckBox) findViewById(R.id.sms_notify);
		emailCheckBox = (CheckBox) findViewById(R.id.email_notify);
		callCheckBox = (CheckBox) findViewById(R.id.call_notify);
		
		// A CheckBox toggles before its click listener runs, so each handler reads the new checked
		// state.
		smsCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				handleSMS();
			}
		});
		
		emailCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				handleEmail();
			}
		});
		
		callCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				handleCall();
			}
		});
	}
	
	 /**
	  * Occurs on "sms" check/uncheck
	  */
	 private void handleSMS() {
		// The fields are looked up on each tap and shown only while the box is checked.
		int visibility = smsCheckBox.isChecked() ? View.VISIBLE : View.GONE;
		sms1 = (EditText) findViewById(R.id.sms_1);
   	 	sms2 = (EditText) findViewById(R.id.sms_2);
   	 	sms3 = (EditText) findViewById(R.id.sms_3);
   	 	
   	 	sms1.setVisibility(visibility);
   	 	sms2.setVisibility(visibility);
   	 	sms3.setVisibility(visibility);
   	 	
   	 	// This runs on every tap, whether the box was checked or unchecked, but only while the
   	 	// connection is reported down.
   	 	if(!CloudDispatcher.getInstance(getApplicationContext()).cloudConnectionUp()){
   	 		String userId = manager.getPreferences(getApplicationContext(), "userId");
			
			Map<String, String> params = new HashMap<String,String>();
			params.put("userId", userId);
			
			notificationsDetailModel.get(params);
   	 	}
	 }
	 
	 /**
	  * Occurs on "email" check/uncheck
	  */
	 private void handleEmail() {
		int visibility = emailCheckBox.isChecked() ? View.VISIBLE : View.GONE;
		email1 = (EditText) findViewById(R.id.email_1);
   	 	email2 = (EditText) findViewById(R.id.email_2);
   	 	email3 = (EditText) findViewById(R.id.email_3);
   	 	
   	 	email1.setVisibility(visibility);
   	 	email2.setVisibility(visibility);
   	 	email3.setVisibility(visibility);
	 }
	 
	 /**
	  * Occurs on "call" check/uncheck
	  */
	 private void handleCall() {
		 // Same show or hide pattern as the email handler, with no model or cloud call.
		 int visibility = callCheckBox.isChecked() ? View.VISIBLE : View.GONE;
		 call1 = (EditText) findViewById(R.id.call_1);
   	 	 call2 = (EditText) findViewById(R.id.call_2);
   	 	 call3 = (EditText) findViewById(R.id.call_3);
   	 	
   	 	 call1.setVisibility(visibility);
   	 	 call2.setVisibility(visibility);
   	 	 call3.setVisibility(visibility);
	 }
}
