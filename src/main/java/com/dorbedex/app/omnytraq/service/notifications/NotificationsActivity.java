package com.dorbedex.app.omnytraq.service.notifications;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.R;

/**
 * Hosts two tabs, each backed by its own activity through an intent.
 */
public class NotificationsActivity extends TabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must hold the TabHost that getTabHost looks up, or setup fails.
		setContentView(R.layout.notifications_activity);
		
		TabHost tabHost = getTabHost();
	
		// Tab for Notifications
	    
	    Intent notificationsIntent = new Intent().setClass(this, NotificationsDetailActivity.class);
	    // The tag passed to newTabSpec identifies the tab inside the host; the indicator is the
	    // visible label.
	    TabHost.TabSpec notificationsSpec = tabHost.newTabSpec("Notifications").setIndicator("Notifications").setContent(notificationsIntent);

	    // Tab for Thresholds
	    Intent thresholdsIntent = new Intent().setClass(this, ThresholdsActivity.class);
	    TabHost.TabSpec thresholdsSpec = tabHost.newTabSpec("Thresholds").setIndicator("Thresholds").setContent(thresholdsIntent);

	    // Adding all TabSpec to TabHost
	    tabHost.addTab(notificationsSpec); // Adding notifications tab
	    tabHost.addTab(thresholdsSpec); // Adding thresholds tab
	    
	    // Tab 0 is the notifications tab because it is added first.
	    tabHost.setCurrentTab(0);
	    
	    // Change the tab text styles to suit the desired theme
	    for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
            //Default tab text style
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#FFF2F2F2"));
        }
	}

}
