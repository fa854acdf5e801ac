// Stand-in for Google Sign-In's SignInButton (sign-in service, not served here): a plain labelled button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText("Sign in with Google");
        button.setClickable(false);
        addView(button);
    }

    /** Every size shows the same labelled button. */
    public void setSize(int size) {
    }
}
