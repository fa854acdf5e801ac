/*
 * Shows the signed-in user's emergency phone and email as editable settings, along with app and
 * firmware version labels. onCreate prefills the fields from a User stored as JSON in the
 * "USER_DETAILS" preferences. It also attaches validators that copy each accepted edit into
 * phoneNew or emailNew. Each time the fragment pauses, it writes those two values back three ways:
 * as a blank-field flag, into the stored User JSON, and through a PUT to the cloud users endpoint
 * keyed by the Firebase email. A shared-preference listener, registered in onCreate and removed in
 * onDestroy, keeps summary labels current for keys that start with the "settings_" prefix.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.util.FileUtil;
import com.dorbedex.util.PreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = "SettingsFragment";
    private PreferenceScreen mRootPref;
    private String mPreferenceKeyPrefix;
    private Context context;
    private String phoneNew;
    private String emailId;
    private String emailNew;
    private Boolean updateCheck = false;
    private User mUser;
    /**
     * Default base URL. It is static, so once onCreate replaces it with the "uploadUrl" property,
     * the new value stays for every later instance.
     */
    private static String cloudURL = "https://203.0.113.10:8080/omnytraqCloud/";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If reading the property throws IOException, the exception is only printed and the
            // current URL is kept.
            cloudURL = FileUtil.getProperty("uploadUrl",getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The later helpers that read or write stored user data, and the request queue lookup, all
        // rely on this field, so it must be set before mUser is fetched below.
        context = getActivity();

        FirebaseAuth Auth = FirebaseAuth.getInstance();

        FirebaseUser user = Auth.getCurrentUser();
        // The email becomes the last path segment of the URI in updateUserDetails.
        emailId = user.getEmail();

        // onSharedPreferenceChanged compares keys against this prefix, so keys such as
        // "settings_phone" refresh their labels and other keys are ignored.
        mPreferenceKeyPrefix = "settings_";

        addPreferencesFromResource(R.xml.settings);

        mRootPref = getPreferenceScreen();
        PreferenceUtils.setSummaryToValue(mRootPref);            // initialize summary lables

        SharedPreferences sp1 = getPreferenceManager().getSharedPreferences();
        // From here on, every write to these preferences calls onSharedPreferenceChanged until
        // onDestroy unregisters it.
        sp1.registerOnSharedPreferenceChangeListener(this);

        // get saved user details from local shared prefs
        mUser = fetchUserDetailsLocally();
        String value;

        // With no stored User, the fetch shows a toast and returns null, and both fields keep the
        // values loaded from the XML.
        if(mUser != null){
            Log.d(TAG, "onCreate: " + mUser.getEmergencyContact());
            // set save contact numbers to the summary label
            Preference mobilePref = findPreference("settings_phone");
            value = mUser.getEmergencyContact();
            mobilePref.setSummary(value);
             // Setting the text as well as the summary makes the edit dialog open with the stored
             // number instead of an older value.
             EditTextPreference phone = (EditTextPreference) findPreference("settings_phone");
            phone.setText(value);

            Preference emailPref = findPreference("settings_email");
            value = mUser.getEmergencyEmail();
            emailPref.setSummary(value);
            EditTextPreference email = (EditTextPreference) findPreference("settings_email");
            email.setText(value);
        }

        // app version summary label
        Preference verPref = findPreference("settings_version");
        value = Settings.getVersionName();
        // A missing version is shown as "??" rather than left blank.
        verPref.setSummary(value == null ? "??" : value);

        // firmware version summary label
        Preference fwPref = findPreference("settings_fwVersion");
        value = Settings.getFirmwareVersion();
        fwPref.setSummary(value == null ? "??" : value);

        // The values saved on pause start from Settings, not from mUser. Until the user edits a
        // field, these are what get written back.
        phoneNew = Settings.getPhoneNumber();
        emailNew = Settings.getEmailId();

        Log.d(TAG, "onCreate: Email:" + emailNew + " Phone:" +phoneNew);

        checkPhone("settings_phone");
        checkEmail("settings_email");
        // The flag is computed once here, so it reflects the starting values even if the user
        // leaves without editing.
        isEmergencyInfoValid();
    }

    void checkPhone(String key) {
        final Preference phoneInput = findPreference(key);

        phoneInput.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An EditTextPreference delivers its new value as a String, and trimming means a
                // value of only spaces becomes "" and is accepted as empty.
                String phone = ((String) newValue).trim();
                boolean isValid = isValidPhone(phone);

                if (!isValid)
                    Toast.makeText(getActivity(), "Enter a valid phone number", Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(context, "Phone: " + phone, Toast.LENGTH_SHORT).show();

                    phoneNew = phone;
                    updateCheck = true;
                }
                // Returning false rejects the edit: the preference keeps its old value and
                // phoneNew is left unchanged.
                return isValid;
            }
        });
    }

    void checkEmail(String key){

        final Preference emailInput = findPreference(key);

        emailInput.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String email = ((String) newValue).trim();
                Log.d(TAG, "onPreferenceChange:323"+ email);
                // The email field follows the same rule as the phone field: only an accepted value
                // updates emailNew.
                boolean isValid = isValidEmail(email);

                if (!isValid)
                    Toast.makeText(getActivity(), "Enter a valid email id", Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(context, "Email: " + email, Toast.LENGTH_SHORT).show();

                    emailNew = email ;
                    updateCheck = true;
                }

                return isValid;
            }
        });
    }

    /**
     * An empty string is accepted so the field can be cleared. The argument must be non-null,
     * since equals is called on it.
     */
    public static boolean isValidEmail(String email) {
        // an empty value counts as valid

        if(email.equals("")){
            return true;
        }
        else{
            boolean checkValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            return checkValid;
        }
    }

    public static boolean isValidPhone(String phone) {
        // an empty value counts as valid

        if(phone.equals("")){
            return true;
        }
        else{
            // A non-empty value must match the platform phone-number pattern as a whole, not just
            // contain a match.
            boolean checkValid = Patterns.PHONE.matcher(phone).matches();
            return checkValid;
        }
    }

    /**
     * Stores true under "emergency_boolean" when either contact is empty. For example, email ""
     * and phone "12345" give true, and only two non-empty values give false.
     */
    public void isEmergencyInfoValid(){

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("USER_DETAILS",Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

        if(emailNew.equals("") || phoneNew.equals("")) {
            sharedPreferenceEditor.putBoolean("emergency_boolean",true);
            // commit writes synchronously, so the flag is on disk before the method returns.
            sharedPreferenceEditor.commit();
        }
        else{
            sharedPreferenceEditor.putBoolean("emergency_boolean",false);
            sharedPreferenceEditor.commit();
        }
    }

    // sets the Summary label on change of preference
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The null check skips callbacks that arrive before the prefix is set.
        if (mPreferenceKeyPrefix != null && key.startsWith(mPreferenceKeyPrefix)) {
            PreferenceUtils.setSummaryToValue(mRootPref, key);
        }
    }

    // updates the user's emergency details on the cloud service
    private void updateUserDetails(String phone,String email){

        // Requests go through the shared queue returned by the app-wide helper, not a queue owned
        // by this fragment.
        RequestQueue queue = CustomVolleyRequestQueue.getInstance(context.getApplicationContext()).getRequestQueue();
        JSONObject params = new JSONObject();

        try {
            // The body looks like {"emergencyContact": phone, "emergencyEmail": email}. If a put
            // throws, the error is printed and the request is still sent.
            params.put("emergencyContact",phone);
            params.put("emergencyEmail",email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // update uri : cloudURL + users/(email)
        String uri = cloudURL+"users/"+emailId;
        Log.d(TAG, "updateUserDetails: " + uri);

        // Sends a PUT to cloudURL + "users/" + emailId. The reply body is ignored and errors are
        // only logged, so a failed upload leaves just the local copy changed.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,uri,params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "onResponse: Error  "+ error.toString());
                    }
                }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Only Accept is set here. The JSON body's content type comes from
                // JsonObjectRequest itself.
                headers.put("Accept","application/json");
                return headers;
            }
        };
        // Adding to the queue is asynchronous, so onPause continues without waiting for the
        // server.
        queue.add(jsonObjectRequest);
    }

    private void storeUserDetailsLocally(String phone,String email){

        // With no stored User, nothing is saved locally, but onPause still sends the cloud update.
        if (mUser == null) {
            return;
        }

        mUser.setEmergencyContact(phone);
        mUser.setEmergencyEmail(email);

        Log.d(TAG, "storeuserdetailslocally:1212 " + mUser.getEmergencyContact() + " Email " + mUser.getEmergencyEmail());

        SharedPreferences settings = context.getSharedPreferences("USER_DETAILS",Context.MODE_PRIVATE);

        SharedPreferences.Editor saveUserDetails = settings.edit();

        Gson gson = new Gson();
        // The whole User is saved under "current_user", the same key that fetchUserDetailsLocally
        // reads back.
        String jsonObj = gson.toJson(mUser);
        saveUserDetails.putString("current_user",jsonObj);
        saveUserDetails.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, edited or not, in a fixed order: flag, then local copy, then cloud
        // request.
        isEmergencyInfoValid();
        storeUserDetailsLocally(phoneNew, emailNew);
        updateUserDetails(phoneNew, emailNew);
        Log.d(TAG, "onPause: ");
    }

    private User fetchUserDetailsLocally(){

        SharedPreferences sp1 = context.getSharedPreferences("USER_DETAILS",Context.MODE_PRIVATE);

        // Checking the key first means a missing entry gives null plus a toast, rather than
        // parsing a default string.
        if(sp1.contains("current_user")){
            String jsonObj = sp1.getString("current_user","");
            Gson gson = new Gson();
            User user = gson.fromJson(jsonObj,User.class);
            return user;
        }
        else{
            Toast.makeText(context,"User details is empty",Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroy() {
        // Removing the listener here matches the registration in onCreate and stops callbacks
        // after the fragment is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
