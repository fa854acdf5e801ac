/*
 * Shows the signed-in user's profile, loaded from a Gson JSON copy in shared preferences, and lets
 * the user edit name, height and weight in a contextual action mode. Saving writes the edited user
 * back to shared preferences first, then sends it to the cloud REST endpoint with a Volley PUT to
 * "users/<email>". On start it merges the profile's ring IDs with those recorded in the local
 * heartRate table and PUTs that list to the same endpoint. Ring IDs and family rings appear in an
 * expandable list whose height is recomputed before each group click so every visible row fits.
 */
package com.dorbedex.app.omnytraq;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.msg.entities.UserStatus;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends AppCompatActivity {
    private static final String TAG = "UpdateProfileActivity";

    private SQLiteDatabase db;

    ActionMode actionMode;
    private DatabaseHelper dbHelper;
    private String firebaseEmail;
    EditText et_firstname, et_lastname,et_email,et_dob,et_height,et_weight;
    EditText et_familyofrings,et_ringid,et_phone;
    Button btn_submit;
    Boolean value=false;
    Context context;
    EditText et_passwordsignup;
    Calendar c;
    DatePickerDialog dpd;
    String email,birthday;
    RadioButton radioButton;
    RadioGroup radioGroup;
    private FirebaseAuth mAuth;
    RadioButton rb_male,rb_female;
    ScrollView rl_profile_details;
    /**
     * Base URL for every request; onCreate replaces it with the "uploadUrl" property, and each
     * call appends "users/" plus the user's email. It is static, so the replaced value is shared
     * by every instance.
     */
    private static String cloudURL = "https://203.0.113.10:8080/omnytraqCloud/";

    /**
     * Profile read in initialiseView; most other methods read their defaults from it, and onCreate
     * finishes the activity when it is null. Saving does not reassign it, so its getters keep
     * returning the values loaded at start.
     */
    private User sharedPrefUser;
    RelativeLayout relativelayout;


    private ExpandableListAdapter listAdapter;
    private ExpandableListView listView;
    /**
     * Group titles, which also serve as the keys into listHash; both are built by initData.
     */
    private List<String> listDataHeader;
    Toolbar toolbar;
    private HashMap<String, List<String>> listHash;

    /**
     * Created in onCreate, before any date dialog can be shown, and handed to every dialog
     * pickdate opens.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile__update_new);
        // If the property cannot be read, the IOException is printed and the default URL stays in
        // use.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAuth = FirebaseAuth.getInstance();

        // Must run first: it sets context, which the Toast below needs, and loads sharedPrefUser.
        initialiseView();
        if (sharedPrefUser == null) {
            Toast.makeText(context, "User details is empty", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The Firebase account email is the resource key in the update URLs.
        email = mAuth.getCurrentUser().getEmail();
        et_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            pickdate();
            }
        });
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, so picking 5 March 2020 gives month 2, which
                // becomes "5/3/2020" in day/month/year order.
                month = month + 1;
                String date = day + "/" + month+"/"+year;
                et_dob.setText(date);
            }
        };

        List<String> ringId = getRingIds();
        // Passing an empty familyRings leaves that key out of the PUT body, so only ringId is
        // sent.
        updateRingDetails(TextUtils.join(",",ringId),"");

        // get the listview
        listView = (ExpandableListView) findViewById(R.id.lvExp);

        // Must run before the adapter is built, because it creates the header list and the child
        // map the adapter receives.
        initData(ringId);
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listHash);

        // setting list adapter
        listView.setAdapter(listAdapter);

        // Listview Group click listener
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Runs before the default toggle happens; returning false lets that toggle go
                // ahead, so the height is computed for the state the list is about to enter.
                setListViewHeight(parent, groupPosition);
                return false;
            }
        });
    }

    @NonNull
    private List<String> getRingIds() {
        List<String> ringIdFromDB = getRingIDFromDB();
        List<String> ringIdUserProfile = stringToList(sharedPrefUser.getRingId());


        for (ListIterator<String> iter = ringIdFromDB.listIterator(); iter.hasNext();){
            String ringId = iter.next().trim();
            if(!ringIdUserProfile.contains(ringId)){
                ringIdUserProfile.add(ringId);
            }
        }
        return ringIdUserProfile;
    }

    /**
     * GETs "users/<email>" and, on success, overwrites the stored profile with every field of the
     * response.
     */
    private void getUserDetailsCloud() {
        RequestQueue queue = CustomVolleyRequestQueue.getInstance(context.getApplicationContext()).getRequestQueue();
        firebaseEmail = mAuth.getCurrentUser().getEmail();
        final String url = cloudURL + "users/" + firebaseEmail;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Context context = UpdateProfileActivity.this.context;
                Toast.makeText(context, "User data succesfully fetched from cloud", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onResponse: 111 "+ response.toString());

                try {
                    // getString throws if any key is missing, so a response lacking one field
                    // stores nothing at all.
                    storeUserDetailsLocally(response.getString("id"),response.getString("firebaseUid"),response.getString("emailId"),response.getString("password"),response.getString("firstName")
                            ,response.getString("lastName"),response.getString("ringId"),response.getString("familyRings"),response.getString("sex"),response.getString("dob")
                            ,response.getString("tenantId"),response.getString("emergencyContact"),response.getString("emergencyEmail"),response.getJSONArray("remoteUsers"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UpdateProfileActivity.this.context, "Failed fetching user details", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "onErrorResponse: "+ error.getMessage());

            }
        }){
            /** Passing some request headers* */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Replaces the whole "current_user" entry. Each remoteUsers entry needs emailId, phoneNum and
     * status, and status must match a UserStatus constant name exactly.
     */
    private void storeUserDetailsLocally(String id, String userId, String email, String password, String firstName, String lastName, String ringId, String familyRings,
                                         String sex, String dob, String tenantId, String emergencyContact, String emergencyEmail, JSONArray remoteUsers) {
        List<User.Patient> patientList = new ArrayList<>();

        try {
            // A JSONException on one entry ends the loop, but patients already parsed are still
            // saved.
            for (int i=0; i < remoteUsers.length(); i++) {
                JSONObject patientJSON = remoteUsers.getJSONObject(i);
                User.Patient patient = new User.Patient();
                patient.setEmailId(patientJSON.getString("emailId"));
                patient.setPhoneNum(patientJSON.getString("phoneNum"));
                patient.setStatus(UserStatus.valueOf(patientJSON.getString("status")));
                patientList.add(patient);
                Log.d(TAG, "storeUserDetailsLocally:121 "+ patient.toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "storeUserDetailsLocally:1111 "+ patientList.toString());

        User user = new User(id, userId, email, password, firstName, lastName, ringId, familyRings, sex, dob,tenantId,emergencyContact, emergencyEmail, patientList);

        SharedPreferences.Editor editor = context.getSharedPreferences("USER_DETAILS", MODE_PRIVATE).edit();
        editor.putString("current_user", new Gson().toJson(user));
        // commit writes synchronously, so the stored profile is current when this returns.
        editor.commit();
    }

    /**
     * Returns each distinct non-null ringId from heartRate, newest insert first. On any exception
     * it logs and returns whatever it had collected so far.
     */
    private List<String> getRingIDFromDB() {
        List<String> ringID = new ArrayList<>();
        try {
            dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            db = dbHelper.getReadableDatabase();
            String query = "SELECT DISTINCT ringId FROM heartRate WHERE ringId IS NOT NULL  ORDER BY insertTime DESC";
            Log.i(TAG, "Query: " + query);
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            for (int a = 0; a < count; a++) {
                if (cursor.getString(0) != null) {
                    ringID.add(cursor.getString(0));
                }
                Log.d(TAG, "getRingIDFromDB: " + ringID.get(a) + " Count: " + cursor.getCount());
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            Log.w(TAG, "Exception fetching from DB: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // The database is opened for each call and closed here.
            db.close();
        }
        return ringID;
    }

    /**
     * Sets an explicit height equal to every group header plus the children of each group that
     * will be expanded after the click, so the list never has to scroll inside itself.
     */
    private void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = (ExpandableListAdapter) listView.getExpandableListAdapter();
        int totalHeight = 0;
        // Each row is measured at the list's exact width with unbounded height, which gives its
        // natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // Children count when a group stays expanded (expanded and not clicked) or is about to
            // open (collapsed and clicked). For example, with group 0 expanded and clicked, its
            // children are skipped because it is collapsing.
            if (listView.isGroupExpanded(i) && i != group
                    || !listView.isGroupExpanded(i) && i == group) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of groups. Two 50 px headers with a 2 px divider
        // give 102.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Measured heights under 10 px fall back to 200 px so the list still shows.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Builds two groups: the merged ring IDs and the profile's comma-separated family rings.
     */
    private void initData(List<String> ringIdList) {
        listDataHeader = new ArrayList<String>();
        listHash = new HashMap<String, List<String>>();
        // Adding header data
        listDataHeader.add("Ring ID");
        listDataHeader.add("Family Of Rings");

        listHash.put(listDataHeader.get(0), ringIdList);// Header, Child data
        listHash.put(listDataHeader.get(1), stringToList(sharedPrefUser.getFamilyRings()));
    }

    /**
     * Splits on commas, dropping the spaces around them: " A , B " becomes ["A", "B"]. Null or
     * empty input gives an empty list. The result is a LinkedList, not the fixed-size
     * Arrays.asList view, so callers can add to it.
     */
    private List<String> stringToList(String ringCsv){
        if (ringCsv == null || ringCsv.isEmpty())
            return new ArrayList<>();
        return new LinkedList<String>(Arrays.asList(ringCsv.trim().split("\\s*,\\s*")));
    }

    /**
     * Sex must be non-null. Any value other than exactly "Male" checks the female button.
     */
    private void setTextFields() {
        et_firstname.setText(sharedPrefUser.getFirstName());
        et_lastname.setText(sharedPrefUser.getLastName());
        et_dob.setText(sharedPrefUser.getDob());
        et_height.setText((sharedPrefUser.getHeight()==null) ? "" : sharedPrefUser.getHeight());
        et_weight.setText((sharedPrefUser.getWeight()==null) ? "" : sharedPrefUser.getWeight());
        if (sharedPrefUser.getSex().equals("Male")) {
            rb_male.setChecked(true);
            rb_male.setEnabled(true);
        } else {
            rb_female.setChecked(true);
            rb_female.setEnabled(true);
        }
    }

    /**
     * Ring IDs are merged again here, so IDs recorded since onCreate are included. Sex is read
     * from the text of the checked radio button. The local save happens before the PUT, so local
     * data holds the edits even if the network call fails.
     */
    public void fetchProfileDetailsFromUI() {
        String firstName = et_firstname.getText().toString().trim();
        String lastName = et_lastname.getText().toString().trim();
        String weight = et_weight.getText().toString().trim();
        String height = et_height.getText().toString().trim();
        String dob = et_dob.getText().toString();
        String ringId = TextUtils.join(",", getRingIds());
        radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        String sex = radioButton.getText().toString();
        closeKeyboard();

        storeUserDetailsLocally(firstName, lastName, sex, dob, ringId, sharedPrefUser.getFamilyRings(),weight, height);
        updateUserDetails(firstName, lastName, sex, dob, ringId,sharedPrefUser.getFamilyRings(),weight, height);
    }

    /**
     * Copies the id, Firebase uid, tenant, emergency fields and patients from the loaded profile,
     * and stores an empty password.
     */
    private void storeUserDetailsLocally(String firstName, String lastName, String sex, String dob, String ringId, String familyOfRings,
                                         String weight, String height) {
        User user = new User(sharedPrefUser.getId().toString(),sharedPrefUser.getFirebaseUid(),email,"",firstName,lastName,ringId,familyOfRings,sex,dob,sharedPrefUser.getTenantId(),sharedPrefUser.getEmergencyContact(),sharedPrefUser.getEmergencyEmail(),height,weight,sharedPrefUser.getPatients());

        SharedPreferences.Editor editor = context.getSharedPreferences("USER_DETAILS", MODE_PRIVATE).edit();
        editor.putString("current_user", new Gson().toJson(user));
        editor.commit();
    }

    /**
     * Returns null when no profile has been stored. A malformed JSON value makes Gson throw, and
     * initialiseView catches that.
     */
    private User fetchUserDetailsLocally() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_DETAILS", MODE_PRIVATE);
        if(sharedPreferences.contains("current_user")) {
            return new Gson().fromJson(sharedPreferences.getString("current_user", ""), User.class);
        }
        return null;
    }

    /**
     * PUTs the ring ID list, plus familyRings only when non-empty. The outcome is shown in a
     * Snackbar on the profile scroll view.
     */
    private void updateRingDetails( String ringId, String familyRings) {
        RequestQueue queue = CustomVolleyRequestQueue.getInstance(context.getApplicationContext()).getRequestQueue();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ringId", ringId);
            if (familyRings != null && !familyRings.isEmpty()){
                jsonObject.put("familyRings", familyRings);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = cloudURL + "users/" + email;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Snackbar.make(rl_profile_details, "Ring Details updated successfully.", Snackbar.LENGTH_LONG)
                        .setDuration(3000).setAction("Action", null).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(rl_profile_details, "Profile not updated.", Snackbar.LENGTH_LONG)
                        .setDuration(3000).setAction("Action", null).show();
            }
        }){

            /** Passing some request headers* */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * PUTs the full editable profile to "users/<email>" and shows the result in a Snackbar.
     */
    private void updateUserDetails(String firstName, String lastName, String sex, String dob, String ringId, String familyOfRings, String weight, String height) {
        RequestQueue queue = CustomVolleyRequestQueue.getInstance(context.getApplicationContext()).getRequestQueue();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("emailId", email);
            jsonObject.put("password", "");
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);
            jsonObject.put("ringId", ringId);
            jsonObject.put("familyRings", familyOfRings);
            jsonObject.put("sex", sex);
            jsonObject.put("dob", dob);
            // With org.json, putting null removes the key, so tenantId is left out of the body.
            jsonObject.put("tenantId", null);
            jsonObject.put("height", height);
            jsonObject.put("weight", weight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = cloudURL + "users/" + email;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObject,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Snackbar.make(rl_profile_details, "Profile updated successfully.", Snackbar.LENGTH_LONG)
                        .setDuration(3000).setAction("Action", null).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(rl_profile_details, "Profile not updated.", Snackbar.LENGTH_LONG)
                        .setDuration(3000).setAction("Action", null).show();
            }
        }){

            /** Passing some request headers* */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Sets context before anything else because fetchUserDetailsLocally needs it. It then binds
     * views, makes the fields read-only, wires the edit menu item, and fills the fields from the
     * stored profile.
     */
    private void initialiseView() {
        context=this;

        et_firstname = (EditText) findViewById(R.id.et_firstname);
        et_lastname = (EditText) findViewById(R.id.et_lastname);
        et_height = (EditText) findViewById(R.id.et_height);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_dob = (EditText) findViewById(R.id.et_dob);
        radioGroup = (RadioGroup) findViewById(R.id.rg_sex);
        rb_male = (RadioButton) findViewById(R.id.rb_male);
        rb_female = (RadioButton) findViewById(R.id.rb_female);
        rl_profile_details = (ScrollView) findViewById(R.id.rl_profile_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar_update);
        toolbar.setTitle("OmnyTraq");
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorblack));
        toolbar.inflateMenu(R.menu.menu_update);
        // Fields stay both unfocusable and disabled until the edit menu item unlocks them.
        et_firstname.setFocusable(false);
        et_firstname.setEnabled(false);
        et_lastname.setFocusable(false);
        et_lastname.setEnabled(false);
        et_height.setFocusable(false);
        et_height.setEnabled(false);
        et_weight.setFocusable(false);
        et_weight.setEnabled(false);
        et_dob.setFocusable(false);
        et_dob.setEnabled(false);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                if (id == R.id.action_editentry) {
                    // Unlocks only first name, last name, height and weight; the birth date field
                    // stays disabled. ContextualCallback locks them again when the mode ends.
                    actionMode = startActionMode(new ContextualCallback());
                    et_firstname.setFocusableInTouchMode(true);
                    et_firstname.setEnabled(true);
                    et_lastname.setFocusableInTouchMode(true);
                    et_lastname.setEnabled(true);
                    et_height.setFocusableInTouchMode(true);
                    et_height.setEnabled(true);
                    et_weight.setFocusableInTouchMode(true);
                    et_weight.setEnabled(true);
                }
                // Every item click is reported as handled.
                return true;
            }

        });

        // If parsing fails, sharedPrefUser stays null and onCreate closes the activity.
        try {
            sharedPrefUser = fetchUserDetailsLocally();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sharedPrefUser != null) {
            setTextFields();
        }

    }


    /**
     * Opens a date dialog preset to today, with choices limited to the range from the cal1 date up
     * to now.
     */
    public void pickdate() {
        Calendar cal = Calendar.getInstance();
        int year=cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH);
        int day=cal.get(Calendar.DAY_OF_MONTH);

        Calendar cal1 = Calendar.getInstance();

        // Calendar months are zero-based, so this minimum is 1 February 1950, at the current time
        // of day.
        cal1.set(1950,1,1);

        DatePickerDialog pickerDialog = new DatePickerDialog(this,android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
        pickerDialog.getDatePicker().setMinDate(cal1.getTimeInMillis());

        pickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        pickerDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        pickerDialog.show();

    }


    /**
     * Drives the edit mode: it inflates the contextual menu, saves on the save item, and locks the
     * fields again whenever the mode ends.
     */
    class ContextualCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.contexual_menu_update1, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Edit profile details");
            // Returning false tells the framework the menu was not changed.
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int selectedItemId = item.getItemId();
            if (selectedItemId == R.id.action_saveentry) {
                et_firstname.setFocusable(false);
                et_firstname.setEnabled(false);
                et_firstname.requestFocus();
                et_lastname.setFocusable(false);
                et_lastname.setEnabled(false);
                et_height.setFocusable(false);
                et_height.setEnabled(false);
                et_weight.setFocusable(false);
                et_weight.setEnabled(false);
                // Ending the mode calls onDestroyActionMode; the save then reads the text, which
                // disabled fields still hold.
                mode.finish();
                fetchProfileDetailsFromUI();
            }
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            et_firstname.setFocusable(false);
            et_firstname.setEnabled(false);
            et_firstname.requestFocus();
            et_lastname.setFocusable(false);
            et_lastname.setEnabled(false);
            et_height.setFocusable(false);
            et_height.setEnabled(false);
            et_weight.setFocusable(false);
            et_weight.setEnabled(false);
        }
    }

    /**
     * Hides the soft keyboard from the focused view's window; it does nothing when no view has
     * focus.
     */
    public void closeKeyboard(){

        View view = this.getCurrentFocus();
        if(view !=null){
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

    }



}
