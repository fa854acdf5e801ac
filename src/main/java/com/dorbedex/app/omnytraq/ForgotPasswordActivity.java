/*
 * Lets a user ask Firebase to send a password reset email to the address typed into the form, and
 * reports the outcome in a short toast.
 */
package com.dorbedex.app.omnytraq;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        final EditText et_email_reset=(EditText)findViewById(R.id.et_email_reset);

        Button btn_send_reset_email=(Button)findViewById(R.id.btn_send_reset_email);
        btn_send_reset_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth firebaseAuth=FirebaseAuth.getInstance();
               // The typed text is passed exactly as entered, with no trimming or local check. The
               // result arrives later in onComplete, not as a return value.
               firebaseAuth.sendPasswordResetEmail(et_email_reset.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                   @Override
                   public void onComplete(@NonNull Task<Void> task) {
                       if (task.isSuccessful()){
                           Toast.makeText(ForgotPasswordActivity.this,"Password reset email send",Toast.LENGTH_SHORT).show();
                       }
                       else {
                           // Every failure shows this message, whatever its cause, because the
                           // task's exception is never inspected.
                           Toast.makeText(ForgotPasswordActivity.this,"Sorry. This email is not registered with us. Please try sign up",Toast.LENGTH_SHORT).show();
                       }
                   }
               });
            }
        });
    }
}
