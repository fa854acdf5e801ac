/*
 * Shows the splash layout for half a second on a background thread, then routes by the stored
 * "status" preference. A value of "1" opens MainActivity and anything else opens Login; the splash
 * finishes itself either way. Pressing Back here sends the user to the home screen and ends the
 * process.
 */
package com.dorbedex.app.omnytraq.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorbedex.app.omnytraq.MainActivity;
import com.dorbedex.app.omnytraq.R;

public class Splash extends Activity {
    SessionManager manager;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        manager = new SessionManager();
        final Thread splash = new Thread() {
            public void run() {
                try {
                    sleep(500);

                    // Any exception in this block is caught below and ignored, in which case no
                    // screen is started and the splash is not finished.
                    String status = manager.getPreferences(Splash.this,"status");
                    Log.d("status", status);
                    if (status.equals("1")) {
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Splash.this, Login.class);
                        startActivity(intent);
                    }

                    Splash.this.finish();

                } catch (Exception e) {

                }

            }

        };

        splash.start();

    }

    /**
     * After finishing, it brings up the home screen and calls System.exit(0), which ends the whole
     * app process rather than only this activity.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);

    }
}
