/*
 * Plain sign-up form that posts a User to the cloud at users/. The click handler requires an
 * e-mail and a password, postUser builds a User with a fresh random id and sends its JSON, and the
 * activity itself is the request's success and error listener. A reply without an error key counts
 * as a created user and opens Login, while any reply with one is taken as an existing user. The
 * hospitalAgent check box works as a button that opens HospitalAgentSignup.
 */
package com.dorbedex.app.omnytraq.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The plain user's sign-up on the cloud (POST users/); its hospitalAgent check box leads to
 * HospitalAgentSignup.
 */
public class Signup extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Set on each request, so pending sign-up requests can be cancelled by this tag on the queue.
     */
    public static final String REQUEST_TAG = "Signup";
    private static final String TAG = REQUEST_TAG;

    EditText et_email, et_pass, firstName, lastName;
    Button btn_signup;
    private CheckBox hospitalAgent;

    private RequestQueue mQueue;
    /**
     * Static and filled in onCreate; if reading the property fails, the trace is printed and the
     * earlier value stays.
     */
    private static String cloudURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", this.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        hospitalAgent = (CheckBox) findViewById(R.id.hospitalAgent);
        hospitalAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                if (chk.isChecked()) {
                    Intent intent = new Intent(Signup.this, HospitalAgentSignup.class);
                    Signup.this.startActivity(intent);
                    // Unticking at once makes the box act like a button: it shows unticked on
                    // return, and the next tap opens the form again.
                    chk.setChecked(false);
                }
            }
        });

        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        btn_signup = (Button) findViewById(R.id.btn_signup);

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only e-mail and password are required, so first and last names may be empty;
                // only the first missing field is flagged.
                if (et_email.getText().toString().isEmpty()) {
                    et_email.setError("Email is mandatory");
                } else if (et_pass.getText().toString().isEmpty()) {
                    et_pass.setError("Password is mandatory");
                } else {
                    postUser();
                }
            }
        });
    }

    private void postUser() {
        // The queue is a singleton, so every post lands on the same queue.
        mQueue = CustomVolleyRequestQueue.getInstance(this.getApplicationContext()).getRequestQueue();
        User user = new User();
        // The id is made here on the device, not by the cloud.
        user.setId(UUID.randomUUID());
        user.setEmailId(et_email.getText().toString());
        user.setFirstName(firstName.getText().toString());
        user.setLastName(lastName.getText().toString());
        user.setPassword(et_pass.getText().toString());
        CustomJSONObjectRequest jsonObjReq = new CustomJSONObjectRequest(Request.Method.POST, cloudURL + "users/",
                user.toJSON(), this, this);
        jsonObjReq.setTag(REQUEST_TAG);
        mQueue.add(jsonObjReq);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(this.getApplicationContext(), "Error posting user!!" + error.getMessage(), Toast.LENGTH_LONG).show();
        Log.i(TAG, "Error: " + error.getMessage() + "\n");
    }

    @Override
    public void onResponse(JSONObject response) {
        // Any reply with an error key, whatever its content, shows the "already exists" message;
        // optString yields an empty string when emailId is absent.
        if (!response.has("error")) {
            Toast.makeText(this.getApplicationContext(), "User " + response.optString("emailId") + " created", Toast.LENGTH_LONG).show();
            // This activity is not finished, so Back from Login returns to the form.
            startActivity(new Intent(this, Login.class));
        } else {
            Toast.makeText(this.getApplicationContext(), "User already exists!", Toast.LENGTH_LONG).show();
        }
    }
}
