/*
 * Shows the sign-up success layout, whose one button leads to SignInActivity.
 */
package com.dorbedex.app.omnytraq.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dorbedex.app.omnytraq.R;

/**
 * Tells the user that a verification link was mailed, and leads back to sign-in.
 */
public class SignUpSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_success);
        findViewById(R.id.btn_back_to_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpSuccessActivity.this, SignInActivity.class);
                // The new task replaces the whole back stack, so Back from sign-in can't return to
                // the sign-up screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
