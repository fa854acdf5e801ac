/*
 * Email-and-password login screen that fetches the stored user record by email through a Volley
 * GET and compares the returned password with the one typed. On a match it saves the profile
 * fields through SessionManager and opens MainActivity. The activity is its own success and error
 * listener, so requestUser's reply lands in onResponse or onErrorResponse. cloudURL must be loaded
 * in onCreate before any request, and the saved firstName later feeds the logout menu title.
 */
package com.dorbedex.app.omnytraq.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.dorbedex.app.omnytraq.MainActivity;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {
    public static final String REQUEST_TAG = "Login";
    private static final String TAG = "Omnytraq." + REQUEST_TAG;

    EditText et_email, et_pass;
    Button btn_login;
    TextView newUser;

    private RequestQueue mQueue;
    /**
     * Static and shared across instances; if reading the property fails, it keeps its previous
     * value.
     */
    private static String cloudURL;
    /**
     * Holds the session values written in onResponse and read back in onPrepareOptionsMenu.
     */
    SessionManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        manager = new SessionManager();
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", this.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignIn.getClient(this, gso);
        SignInButton signInButton = (SignInButton) findViewById(R.id.google_login_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);

        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        btn_login = (Button) findViewById(R.id.btn_login);
        newUser = (TextView) findViewById(R.id.newUser);

        // Every touch event is consumed, but only ACTION_UP opens Signup, so one tap starts one
        // screen rather than one per down, move and up event.
        newUser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                Intent intent = new Intent(Login.this, Signup.class);
                Login.this.startActivity(intent);
                return true;
            }
        });


        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only presence is checked here, email first and then password; the credential
                // check happens against the server reply.
                if (et_email.getText().toString().isEmpty()) {
                    et_email.setError("Email Id is mandatory");
                } else if (et_pass.getText().toString().isEmpty()) {
                    et_pass.setError("Password is mandatory");
                } else {
                    Log.i(TAG, "Got all fields. Validate credentials now");
                    requestUser();
                }
            }
        });
    }

    /**
     * The default handling finishes this activity; the ACTION_MAIN intent with CATEGORY_HOME that
     * follows then brings up the home screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_logout);
        // With no logout item in this menu, returning true still lets the menu show unchanged.
        if (item == null) {
            return true;
        }
        // getPreferences yields an empty string when no name was stored, so the title then reads
        // "Log out, ".
        item.setTitle("Log out, " + manager.getPreferences(Login.this, "firstName"));

        return super.onPrepareOptionsMenu(menu);
    }

    private void requestUser() {
        mQueue = CustomVolleyRequestQueue.getInstance(this.getApplicationContext()).getRequestQueue();
        // The typed email becomes the last path segment, giving "<cloudURL>users/<email>", and the
        // GET carries no body.
        String url = cloudURL + "users/" + et_email.getText().toString();
        JSONObject obj = null;
        CustomJSONObjectRequest jsonObjReq = new CustomJSONObjectRequest(Request.Method.GET, url, obj,
                this, this);
        jsonObjReq.setTag(REQUEST_TAG);
        mQueue.add(jsonObjReq);
    }

    /**
     * Every Volley failure, such as a network error or a non-2xx status, is shown as invalid
     * credentials with Volley's message appended.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(this.getApplicationContext(), "Invalid username and/or password!!" + error.getMessage(), Toast.LENGTH_LONG).show();
        Log.i(TAG, "Error: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONObject response) {
        String userId;
        try {
            // The match is an exact string comparison; get throws JSONException if "password" is
            // missing, and the catch below only logs it.
            if (response.get("password").toString().equals(et_pass.getText().toString())) {
                userId = response.get("id").toString();
                // Each value is committed as soon as it is read, so if a later get throws, the
                // keys written before it stay stored and no navigation happens.
                manager.setPreferences(this, "userId", userId);

                userId = response.get("firstName").toString();
                manager.setPreferences(this, "firstName", userId);

                // optString returns an empty string for a missing lastName, so this is the one
                // reply field that may be absent without stopping the sequence.
                userId = response.optString("lastName");
                manager.setPreferences(this, "lastName", userId);
                // status is set to "1", and emailId comes from the form rather than the reply.
                manager.setPreferences(this, "status", "1");
                manager.setPreferences(this, "emailId", et_email.getText().toString());

                userId = response.get("familyRings").toString();
                manager.setPreferences(this, "familyRings", userId);

                userId = response.get("tenantId").toString();
                manager.setPreferences(this, "tenantId", userId);

                userId = response.get("ringId").toString();
                // The reply's ringId is stored under the different key associatedRingId.
                manager.setPreferences(this, "associatedRingId", userId);

                Log.d("status", manager.getPreferences(Login.this, "status"));
                // Forces onPrepareOptionsMenu to run again so the logout title picks up the newly
                // stored firstName.
                invalidateOptionsMenu();

                Intent intent = new Intent(Login.this, MainActivity.class);
                Login.this.startActivity(intent);
            } else {
                Toast.makeText(this.getApplicationContext(), "Invalid username and/or password", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
