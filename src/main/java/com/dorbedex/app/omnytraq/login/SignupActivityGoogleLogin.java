/*
 * Collects date of birth, sex, height and weight from a user already signed in with Firebase and
 * posts them as a new profile to the cloud users endpoint. onCreate loads the endpoint from a
 * property file, starts an asynchronous ID-token refresh and wires up the date picker and the
 * signup button. Tapping the button validates the date and reads the form through fetchUIDetails.
 * Once the static idToken holds a real token, createNewUserDetails builds the JSON body and queues
 * a Volley POST. The GOOGLE_SIGN_IN preference is reset to "false" on each creation and set to
 * "true" only when the server accepts the profile.
 */
package com.dorbedex.app.omnytraq.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.dorbedex.app.omnytraq.MainActivity;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivityGoogleLogin extends AppCompatActivity {

    Calendar c;
    private ScrollView ll_EmailSignup;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    DatePickerDialog mDpd;
    EditText et_Dob;
    EditText et_FirstName, et_LastName, et_Phone, et_Email, et_Age, et_PasswordSignup, et_PasswordSignupConfirm;
    private LinearLayout ll_Google_Signup;
    Button btn_Signup;
    Context context;
    RadioGroup radioGroup;
    RadioButton radioButton;
    RadioButton rb_Male, rb_Female;
    EditText et_height, et_weight;

    private FirebaseAuth mAuth;
    private static final String TAG = "SignupActivity_Email_Lo";
    private static final int RC_SIGN_IN = 2;
    String dob,mGender,mHeight,mWeight,password,birthday;
    /**
     * Default endpoint base, replaced in onCreate by the uploadUrl property when it can be read;
     * being static, it keeps its value across instances in the same process.
     */
    private static String cloudURL = "https://203.0.113.10:8080/omnytraqCloud/";
    /**
     * The sentinel "empty" means no token has arrived yet, and signinGoogle checks for it before
     * posting; being static, a token fetched by one instance is seen by later instances in the
     * process.
     */
    private static String idToken = "empty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_google__login);
        // If reading the property throws IOException, the current cloudURL value stays in place.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getApplicationContext());
        } catch (IOException e) {
        }
        mAuth = FirebaseAuth.getInstance();
        // The refresh completes asynchronously, so idToken can still be "empty" when the user
        // first taps signup.
        retrieveIdTokens();
        // Must run before the preference write below, because initaliseView is where context gets
        // assigned.
        initaliseView();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GOOGLE_SIGN_IN", "false").apply();

        et_Dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        // The picker reports months counted from 0, so one is added: 5 March 1990 arrives as month
        // 2 and is shown as "5/3/1990".
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                int month1 = month + 1;
                String date = day + "/" + month1 + "/" + year;
                et_Dob.setText(date);
            }
        };

        btn_Signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signinGoogle();
            }
        });

    }


    /**
     * Only the date of birth is checked for emptiness; height and weight are sent as whatever
     * strings the fields hold, empty included.
     */
    public void signinGoogle() {

        dob = et_Dob.getText().toString();
        if (dob.isEmpty()) {
            et_Dob.setError("Date of birth cannot be empty");
            et_Dob.requestFocus();
            return;
        }
        closeKeyboard();
        fetchUIDetails();
        if (idToken.equals("empty")) {
            // the token fetch has not answered yet or failed: fetch it again, the user taps once more
            retrieveIdTokens();
            Snackbar.make(ll_Google_Signup, "Profile not created. Please try again.", Snackbar.LENGTH_LONG).show();
            return;
        }

        createNewUserDetails();
    }

    /**
     * Leaves name, password, ring, tenant and emergency fields as empty strings and fills the rest
     * from the Firebase user and the fields read by fetchUIDetails. The body is posted to cloudURL
     * + "users/" + idToken, so the token travels in the URL path rather than a header.
     */
    private void createNewUserDetails() {
        RequestQueue requestQueues = CustomVolleyRequestQueue.getInstance(context.getApplicationContext()).getRequestQueue();
        final JSONObject jsonRequest = new JSONObject();
        try {
            // Requires a signed-in Firebase user, since getEmail is called on getCurrentUser's
            // result directly.
            jsonRequest.put("emailId", mAuth.getCurrentUser().getEmail());
            jsonRequest.put("password", "");
            jsonRequest.put("firstName", "");
            jsonRequest.put("lastName", "");
            jsonRequest.put("ringId", "");
            jsonRequest.put("sex", mGender);
            jsonRequest.put("dob", dob);
            jsonRequest.put("tenantId", "");
            jsonRequest.put("emergencyContact", "");
            jsonRequest.put("emergencyEmail", "");
            jsonRequest.put("height", mHeight);
            jsonRequest.put("weight", mWeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlChange = cloudURL + "users/";
        String finalUrl = urlChange + idToken;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, finalUrl, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Snackbar.make(ll_Google_Signup, "Profile created successfully.", Snackbar.LENGTH_LONG).setDuration(3000)
                                .setAction("Action", null).show();
                        // Marks Google sign-in as complete only after the server responds
                        // successfully; onCreate resets this flag to "false".
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GOOGLE_SIGN_IN", "true").apply();
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity does not return to this form.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the user stays on the form and can tap signup again with the same
                // token.
                Snackbar.make(ll_Google_Signup, "Profile not created.", Snackbar.LENGTH_LONG).setDuration(3000)
                        .setAction("Action", null).show();
                Log.d(TAG, "onResponse: Error  " + error.toString());
                Log.d(TAG, "onResponse: Error  " + error.getLocalizedMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        requestQueues.add(jsonObjReq);
    }

    /**
     * The dialog opens on today's date, and today is also the latest selectable date, so a future
     * date cannot be chosen.
     */
    public void pickDate() {
        Calendar newCalendar = Calendar.getInstance();
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);
        Calendar maxCalendar = Calendar.getInstance();
        // Calendar.set takes a month counted from 0; this Calendar sets the earliest date the
        // picker accepts.
        maxCalendar.set(1950,1,1);
        DatePickerDialog newDatePicker = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
        newDatePicker.getDatePicker().setMinDate(maxCalendar.getTimeInMillis());
        newDatePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        newDatePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        newDatePicker.show();

    }

    /**
     * Requires an option to be checked in the sex group, because the checked button's text is read
     * without a null check.
     */
    public void fetchUIDetails() {

        radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        mGender = radioButton.getText().toString();
        mHeight = et_height.getText().toString();
        mWeight = et_weight.getText().toString();
    }


    private void initaliseView() {
        // Any use of context must come after this call, since it is first assigned here.
        context = this;
        et_Dob = (EditText) findViewById(R.id.et_dob);
        btn_Signup = (Button) findViewById(R.id.btn_signup);
        ll_EmailSignup = (ScrollView) findViewById(R.id.ll_emailsignup);
        radioGroup = (RadioGroup) findViewById(R.id.rg_sex);
        rb_Male = (RadioButton) findViewById(R.id.rb_male);
        rb_Female = (RadioButton) findViewById(R.id.rb_female);
        ll_Google_Signup = (LinearLayout) findViewById(R.id.ll_google_signup);
        et_height = (EditText) findViewById(R.id.et_height);
        et_weight = (EditText) findViewById(R.id.et_weight);

    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; does nothing when no view is focused.
     */
    public void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Forces a fresh token from Firebase with getIdToken(true) and stores it in the static idToken
     * when the task succeeds. On failure idToken keeps its previous value and only a log line is
     * written. The lock is held only while the request is started, not while the callback writes
     * the token.
     */
    public void retrieveIdTokens(){
        synchronized (idToken){
            // Also requires a signed-in user, since getCurrentUser's result is used directly.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                idToken = task.getResult().getToken();
                                Log.d(TAG, "onComplete: Tam  token received");
                            } else {

                                Log.d(TAG, "onComplete: Tam "+task.getException());
                            }
                        }
                    });
        }
    }
}
