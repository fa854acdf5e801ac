/*
 * Runs e-mail sign-up: signUp checks the form, creates a Firebase account, mails a verification
 * link, then fetches a fresh ID token and POSTs the profile to the cloud under users/ plus that
 * token. Each step starts from the completion callback of the one before, so the order is fixed:
 * account, then token, then profile. Only a successful POST leads on, to SignUpSuccessActivity in
 * a fresh task; a failed account or profile step leaves the user on this screen with a snackbar.
 * The base URL comes from the uploadUrl property read in onCreate.
 */
package com.dorbedex.app.omnytraq.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.GetTokenResult;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivityEmailLogin extends AppCompatActivity {

    private ScrollView ll_EmailSignup;
    EditText et_FirstName, et_LastName, et_Phone, et_Email, et_Age, et_PasswordSignup, et_PasswordSignupConfirm;
    Button btn_Signup;
    Context context;

    private FirebaseAuth mAuth;
    private static final String TAG = "SignupActivity_Email_Lo";
    /**
     * Static, so it is shared by all instances and keeps the last value read.
     */
    private static String cloudURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_email_login);
        try {
            // If reading fails, the exception is dropped and cloudURL keeps whatever it held
            // before.
            cloudURL = FileUtil.getProperty("uploadUrl", getApplicationContext());
        } catch (IOException e) {
        }
        mAuth = FirebaseAuth.getInstance();
        // Must run before the click listener is set, since it assigns btn_Signup and the context
        // field that the profile request later uses.
        initaliseView();

        btn_Signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    /**
     * Checks run in order, and only the first failing field gets an error and focus: with an empty
     * first name and a five-letter password, only the first name is flagged. The email is trimmed
     * but the password is not, so "abcde " with a trailing space counts as six characters and
     * passes.
     */
    public void signUp() {
        String email = et_Email.getText().toString().trim();
        String password = et_PasswordSignup.getText().toString();
        if (et_FirstName.getText().toString().isEmpty()) {
            et_FirstName.setError("First name cannot be empty");
            et_FirstName.requestFocus();
        } else if (email.isEmpty()) {
            et_Email.setError("Email cannot be empty");
            et_Email.requestFocus();
        } else if (password.length() < 6) {
            et_PasswordSignup.setError("Password cannot be less than six characters");
            et_PasswordSignup.requestFocus();
        } else if (!password.equals(et_PasswordSignupConfirm.getText().toString())) {
            et_PasswordSignupConfirm.setError("Passwords do not match");
            et_PasswordSignupConfirm.requestFocus();
        } else {
            // The listener is tied to this activity, so it is dropped if the activity stops before
            // the task ends.
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "createUserWithEmail:success");
                                // The verification mail is sent without waiting for its result;
                                // profile creation goes ahead either way.
                                mAuth.getCurrentUser().sendEmailVerification();
                                retrieveIdTokenAndCreateProfile();
                            } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                Snackbar.make(ll_EmailSignup, "This email is already registered.", Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(ll_EmailSignup, "Sign up failed.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    private void retrieveIdTokenAndCreateProfile() {
        // Passing true forces a fresh token from the server rather than a cached one.
        mAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                // On failure the literal "empty" goes into the URL where the token would be.
                createNewUserDetails(task.isSuccessful() ? task.getResult().getToken() : "empty");
            }
        });
    }

    private void createNewUserDetails(String idToken) {
        final JSONObject jsonRequest = new JSONObject();
        try {
            // The e-mail comes from the Firebase account, not the form, and the fields this screen
            // doesn't collect are sent as empty strings.
            jsonRequest.put("emailId", mAuth.getCurrentUser().getEmail());
            jsonRequest.put("password", "");
            jsonRequest.put("firstName", et_FirstName.getText().toString());
            jsonRequest.put("lastName", et_LastName.getText().toString());
            jsonRequest.put("phone", et_Phone.getText().toString());
            jsonRequest.put("age", et_Age.getText().toString());
            jsonRequest.put("ringId", "");
            jsonRequest.put("tenantId", "");
            jsonRequest.put("emergencyContact", "");
            jsonRequest.put("emergencyEmail", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For a token T the URL is cloudURL followed by users/T, and the body is the JSON built
        // above.
        CustomJSONObjectRequest jsonObjReq = new CustomJSONObjectRequest(Request.Method.POST, cloudURL + "users/" + idToken, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Intent intent = new Intent(context, SignUpSuccessActivity.class);
                        // Clearing the task means Back from the success screen can't return to
                        // this form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(ll_EmailSignup, "Profile not created.", Snackbar.LENGTH_LONG).show();
                Log.d(TAG, "onResponse: Error  " + error.toString());
            }
        });
        CustomVolleyRequestQueue.getInstance(context).getRequestQueue().add(jsonObjReq);
    }

    private void initaliseView() {
        // Kept because inside the anonymous listeners "this" refers to the listener, not the
        // activity.
        context = this;
        ll_EmailSignup = (ScrollView) findViewById(R.id.ll_emailsignup);
        et_FirstName = (EditText) findViewById(R.id.et_firstname);
        et_LastName = (EditText) findViewById(R.id.et_lastname);
        et_Phone = (EditText) findViewById(R.id.et_phone);
        et_Email = (EditText) findViewById(R.id.et_email);
        et_Age = (EditText) findViewById(R.id.et_age);
        et_PasswordSignup = (EditText) findViewById(R.id.et_password);
        et_PasswordSignupConfirm = (EditText) findViewById(R.id.et_password_confirm);
        btn_Signup = (Button) findViewById(R.id.btn_signup);
    }
}
