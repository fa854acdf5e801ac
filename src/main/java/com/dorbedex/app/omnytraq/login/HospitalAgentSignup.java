/*
 * Sign-up screen for hospital agents that collects email, password, name and tenant ID, checks
 * them locally and POSTs a new user record as JSON through the shared Volley queue. The activity
 * is both the success and the error listener for its requests, so the server's answer to postUser
 * arrives in onResponse or onErrorResponse. The upload base URL is read from a properties file in
 * onCreate and must be set before a request is built. A successful reply opens Login, and a reply
 * carrying an error opens a fresh copy of this screen.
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

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalAgentSignup extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {
    public static final String REQUEST_TAG = "HospitalAgentSignup";
    private static final String TAG = REQUEST_TAG;
    static final String SEPARATOR = "-";

    EditText et_email, et_pass, firstName, lastName;
    Button btn_signup;
    private CheckBox hospitalAgent;

    private RequestQueue mQueue;
    /**
     * Set true after a successful post and false after an error or a rejected reply.
     */
    private boolean userPosted = false;
    private EditText tenantId;

    /**
     * Static, so it is shared by every instance and keeps its last value if a later property read
     * fails.
     */
    private static String cloudURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_hospital);
        // On IOException the stack trace is printed and the screen still loads, leaving cloudURL
        // as it was.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", this.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        hospitalAgent = (CheckBox) findViewById(R.id.hospitalAgent);
        // Unchecking the box opens the regular Signup screen and immediately re-checks it, so on
        // this screen the box always reads as checked.
        hospitalAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                if (!chk.isChecked()) {
                    Intent intent = new Intent(HospitalAgentSignup.this, Signup.class);
                    HospitalAgentSignup.this.startActivity(intent);
                    chk.setChecked(true);
                }
            }
        });

        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        btn_signup = (Button) findViewById(R.id.btn_signup);
        tenantId = (EditText) findViewById(R.id.tenantId);

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, so only one field shows an
                // error per tap; first and last name are not checked at all.
                if (et_email.getText().toString().isEmpty()) {
                    et_email.setError("Email is mandatory");
                } else if (!validEmail(et_email.getText().toString())) {
                    et_email.setError("Invalid Email");
                } else if (et_pass.getText().toString().isEmpty()) {
                    et_pass.setError("Password is mandatory");
                } else if (tenantId.getText().toString().isEmpty()) {
                    tenantId.setError("Tenant ID is mandatory");
                } else {
                    postUser();
                }
            }
        });
    }

    private static boolean validEmail(String email) {
        if (email.matches("(?i)[A-Z0-9._%+-][A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}")) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a new User from the form, serialises it and queues a POST to the users path under
     * cloudURL; the trailing empty string adds nothing to the URL.
     */
    private void postUser() {
        mQueue = CustomVolleyRequestQueue.getInstance(this.getApplicationContext()).getRequestQueue();
        String url = cloudURL + "users/" + "";
        User user = createUser();
        JSONObject obj = user.toJSON();
        CustomJSONObjectRequest jsonObjReq = new CustomJSONObjectRequest(Request.Method.POST, url, obj,
                this, this);
        jsonObjReq.setTag(REQUEST_TAG);
        Log.i(TAG, obj.toString());
        mQueue.add(jsonObjReq);
    }

    private void requestUser() {
        mQueue = CustomVolleyRequestQueue.getInstance(this.getApplicationContext()).getRequestQueue();
        String url = cloudURL + "users/" + et_email;
        JSONObject obj = null;
        CustomJSONObjectRequest jsonObjReq = new CustomJSONObjectRequest(Request.Method.GET, url, obj,
                this, this);
        jsonObjReq.setTag(REQUEST_TAG);
        mQueue.add(jsonObjReq);
    }

    private User createUser() {
        User user = new User();
        // A random UUID is generated on the device for every submission, so each tap sends a
        // different ID.
        user.setId(UUID.randomUUID());
        user.setEmailId(et_email.getText().toString());
        user.setFirstName(firstName.getText().toString());
        user.setLastName(lastName.getText().toString());
        user.setPassword(et_pass.getText().toString());
        user.setTenantId(tenantId.getText().toString());
        return user;
    }

    /**
     * Shows Volley's error message in a long toast and logs it; the form stays on screen for
     * another try.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        userPosted = false;
        Toast.makeText(this.getApplicationContext(), "Error posting user!!" + error.getMessage(), Toast.LENGTH_LONG).show();
        Log.i(TAG, "Error: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONObject response) {
        String userId;
        try {
            // Any non-null reply without an "error" key counts as success; a reply with that key
            // is reported as an existing user whatever its content.
            if (response != null && !response.has("error")) {
                // get throws JSONException if "emailId" is absent; the catch below only prints the
                // trace, so no toast or navigation happens.
                userId = response.get("emailId").toString();
                Toast.makeText(this.getApplicationContext(), "User " + userId + " created", Toast.LENGTH_LONG).show();
                userPosted = true;
                Intent i = new Intent(this, Login.class);
                startActivity(i);

            } else {
                Toast.makeText(this.getApplicationContext(), "User already exists!", Toast.LENGTH_LONG).show();
                userPosted = false;
                // Starts a new instance of this screen on top of the current one, with the form
                // empty.
                Intent i = new Intent(this, HospitalAgentSignup.class);
                startActivity(i);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
