/*
 * Shows the splash layout and forces night mode. After a short pause on a worker thread, it opens
 * MainActivity if Firebase reports a signed-in user, or SignInActivity otherwise. It then finishes
 * itself so it does not stay in the back stack.
 */
package com.dorbedex.app.omnytraq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.google.firebase.auth.FirebaseAuth;
import com.dorbedex.app.omnytraq.login.SignInActivity;

public class SplashScreenActivity extends AppCompatActivity {


    /**
     * Delay in milliseconds passed to sleep. The value 500 means half a second.
     */
    private static int SPLASH_TIME_OUT = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // force night theme
        AppCompatDelegate.setDefaultNightMode((AppCompatDelegate.MODE_NIGHT_YES));

        new Thread(){

            public void run(){

                try{
                    // Sleeping on a separate thread keeps the UI thread free to draw the splash
                    // layout.
                    sleep(SPLASH_TIME_OUT);

                    if(FirebaseAuth.getInstance().getCurrentUser() != null){
                        Intent intent = new Intent(SplashScreenActivity.this,MainActivity.class);
                        // SINGLE_TOP reuses the target activity if it is already on top instead of
                        // creating another copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    else{

                        Intent intent = new Intent(SplashScreenActivity.this, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.transition.slide_in_left,R.transition.slide_right);
                    }

                    // If the sleep is interrupted, this line is skipped and no activity is
                    // started, so the splash screen stays open.
                    finish();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
