/*
 * A dialog that lists the signed-in user's patients from the locally cached user record and
 * supports two actions. Tapping a listed patient fetches that patient's record from the cloud and
 * switches the app's preferences to remote monitoring of the patient's ring. Entering an email and
 * confirming appends a PENDING patient to the cached record, then PUTs a user holding only that
 * patient to the cloud; on success it signals the hosting activity, which must implement
 * OnPatientListener. The base URL comes from the uploadUrl property when the fragment is created.
 */
package com.dorbedex.app.omnytraq;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.msg.entities.UserStatus;
import com.dorbedex.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPatientDialog extends DialogFragment {

    private static final String TAG = "AddPatientDialog";
    private static final int FETCH_REMOTE = 22;
    /**
     * Static, so the value loaded in onCreate is shared by every instance and kept for later
     * dialogs. The initial string remains only when the property lookup throws.
     */
    private static String cloudURL = "https://203.0.113.10:8080/omnytraqCloud/";
    LinearLayout ll_patient_dialog;
    RecyclerView rv;
    Context context;
    PatientListAdapter adapter;
    /**
     * The list read from the cached user; the adapter displays it, and the confirm handler copies
     * it rather than adding to it.
     */
    List<User.Patient> patientList;
    EditText et_patient_email;
    Button btn_patient_confirm;
    private User sharedPrefUser;
    /**
     * Set from the hosting activity in onCreate and called by the PUT success callback.
     */
    public OnPatientListener onPatientListener;

    public static AddPatientDialog newInstance() {
        return new AddPatientDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
            // Both steps share one try, so an exception from the property lookup also skips this
            // line. If the activity does not implement OnPatientListener, the cast failure is only
            // printed and the field stays null.
            onPatientListener = (OnPatientListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Remote Monitoring");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Requires a user already cached under current_user; otherwise fetchUserDetailsLocally
        // returns null and the next line fails.
        sharedPrefUser = fetchUserDetailsLocally();
        patientList = sharedPrefUser.getPatients();
        context = getActivity();
        View v = inflater.inflate(R.layout.add_patient_dialog, container);
        ll_patient_dialog = (LinearLayout) v.findViewById(R.id.ll_patient_dialog);
        et_patient_email = (EditText) v.findViewById(R.id.et_patient_email);
        btn_patient_confirm = (Button) v.findViewById(R.id.btn_patient_confirm);
        rv = (RecyclerView) v.findViewById(R.id.rv_patients);
        rv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PatientListAdapter(context, patientList, new PatientListAdapter.OnNoteListener() {
            @Override
            public void onNoteClick(int position, String deviceId) {
                monitorPatient(deviceId);
            }
        });
        rv.setAdapter(adapter);
        btn_patient_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The typed email becomes a patient with an empty second field and PENDING status.
                // No duplicate check is made, so an email already listed is added again.
                User.Patient patient = new User.Patient(et_patient_email.getText().toString(), "", UserStatus.PENDING);
                // Only this one-item list is sent to the server.
                List<User.Patient> patients = new ArrayList<>();
                patients.add(patient);
                // Copying leaves the adapter's list unchanged while the cached record gains the
                // new patient; a missing list starts empty.
                List<User.Patient> storedPatients = patientList == null ? new ArrayList<User.Patient>() : new ArrayList<>(patientList);
                storedPatients.add(patient);
                // The cached record is rewritten before the PUT is sent, so it holds the new
                // patient even if the request later fails.
                storeUserDetailsLocally(sharedPrefUser.getId().toString(), sharedPrefUser.getFirebaseUid(), sharedPrefUser.getEmailId(),
                        sharedPrefUser.getPassword(), sharedPrefUser.getFirstName(),
                        sharedPrefUser.getLastName(), sharedPrefUser.getRingId(), sharedPrefUser.getFamilyRings(),
                        sharedPrefUser.getSex(), sharedPrefUser.getDob(),
                        sharedPrefUser.getTenantId(), sharedPrefUser.getEmergencyContact(),
                        sharedPrefUser.getEmergencyEmail(), storedPatients);
                Log.d(TAG, "onClick: " + patients.toString());
                updateUserDetails(patients);
            }
        });
        return v;
    }

    private void updateUserDetails(List<User.Patient> patients) {
        // Requires a signed-in Firebase user; that user's email forms the resource path, base URL
        // + users/ + email.
        RequestQueue requestQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        User u = new User();
        // Only the patients field is set on this otherwise new User before it is serialised as the
        // PUT body.
        u.setPatients(patients);
        String userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        String URL = cloudURL + "users/" + userEmail;
        Log.d(TAG, "updateUserDetails:  " + u.toJSON().toString());
        JsonObjectRequest putRequest = new JsonObjectRequest(Request.Method.PUT, URL, u.toJSON(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(context, "Patient details updated", Toast.LENGTH_LONG).show();
                        // Signals the host with the fixed string PATIENT once the server accepts
                        // the update.
                        onPatientListener.sendSignal("PATIENT");

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Failure Callback
                        if (error.networkResponse == null || error.networkResponse.data == null) {
                            return;
                        }
                        try {
                            // The error body is expected to be JSON with a message field. A
                            // non-JSON body or a missing message throws JSONException, which is
                            // only printed.
                            JSONObject obj = new JSONObject(new String(error.networkResponse.data));
                            Log.d(TAG, "onErrorResponse: " + obj.get("message"));
                            Toast.makeText(context, obj.get("message").toString(), Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This replaces Volley's default empty header map, and Accept is the only header
                // supplied.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        requestQueue.add(putRequest);

    }


    /**
     * Monitors the tapped patient remotely: the charts then read the patient's ring from the cloud.
     */
    private void monitorPatient(final String patientEmail) {
        // The application context is captured up front, so the callbacks never need the fragment's
        // activity after the dialog is gone.
        final Context appContext = getActivity().getApplicationContext();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, cloudURL + "users/" + patientEmail, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SessionManager manager = new SessionManager();
                        // optString yields an empty string when the response has no ringId, and
                        // that empty value is what gets stored.
                        manager.setPreferences(appContext, "ringId", response.optString("ringId"));
                        // The flag is stored as the string true, not as a boolean.
                        manager.setPreferences(appContext, "remoteRingMonitoring", "true");
                        Toast.makeText(appContext, "Monitoring " + patientEmail, Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, including an HTTP error status, gives this same toast and
                        // leaves the preferences unchanged.
                        Toast.makeText(appContext, "Could not reach " + patientEmail, Toast.LENGTH_LONG).show();
                    }
                });
        CustomVolleyRequestQueue.getInstance(appContext).getRequestQueue().add(request);
    }

    /* Store Sharedpref data Locally
    *  @Params Patient details
    *  */
    private void storeUserDetailsLocally(String id, String firebaseUid, String email, String password, String firstName, String lastName, String ringId, String familyRings, String sex, String dob, String tenantId, String emergencyContact, String emergencyEmail, List<User.Patient> patients) {
        User user = new User(id, firebaseUid, email, password, firstName,
                lastName, ringId, familyRings,
                sex, dob,
                tenantId, emergencyContact,
                emergencyEmail, patients);
        // The whole user is serialised as one JSON string under current_user in the private
        // USER_DETAILS file, the same key that fetchUserDetailsLocally reads.
        SharedPreferences.Editor preferences = getActivity().getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE).edit();
        preferences.putString("current_user", new Gson().toJson(user));
        // commit writes synchronously on the calling thread, and its success result is ignored.
        preferences.commit();

    }

    private User fetchUserDetailsLocally() {
        SharedPreferences preferences = getActivity().getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE);
        // Gson rebuilds the User, including its patient list, from the JSON that
        // storeUserDetailsLocally wrote.
        if (preferences.contains("current_user")) {

            // Get current user
            return new Gson().fromJson(preferences.getString("current_user", ""), User.class);
        }
        return null;
    }

    public interface OnPatientListener {
        public void sendSignal(String str);

    }
}
