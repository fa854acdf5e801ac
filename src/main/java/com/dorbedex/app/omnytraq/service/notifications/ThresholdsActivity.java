/*
 * Only inflates the thresholds layout; NotificationsActivity hosts it as the second tab.
 */
package com.dorbedex.app.omnytraq.service.notifications;

import android.app.Activity;
import android.os.Bundle;

import com.dorbedex.app.omnytraq.R;

public class ThresholdsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.thresholds_activity);
		
	}

}
